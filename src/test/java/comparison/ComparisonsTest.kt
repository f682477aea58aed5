/*
 * Checks standard-library ordering: compareValues ranks null below any value and equal values at
 * 0, and reversing naturalOrder twice gives ascending order again.
 */
package comparison

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComparisonsTest {
  @Test
  fun compareValuesPutsNullFirstAndNaturalOrderReverses() {
    assertEquals(0, compareValues<String>(null, null))
    assertEquals(0, compareValues("a", "a"))
    assertTrue(compareValues(null, "a") < 0)
    assertTrue(compareValues("a", null) > 0)
    assertTrue(compareValues("b", "a") > 0)

    // The input is unsorted, so each sort must actually reorder it.
    val values = listOf(2, 3, 1)
    assertEquals(listOf(1, 2, 3), values.sortedWith(naturalOrder()))
    assertEquals(listOf(3, 2, 1), values.sortedWith(naturalOrder<Int>().reversed()))
    assertEquals(listOf(1, 2, 3), values.sortedWith(naturalOrder<Int>().reversed().reversed()))
  }
}
