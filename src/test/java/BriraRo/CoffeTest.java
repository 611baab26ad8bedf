/*
 * JUnit 4 tests that compare Coffe.sh results with fixed expected strings; the test methods share
 * no state.
 */
package BriraRo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoffeTest {
   @Test
   public void shiftsTextBackByOne() {
      assertEquals("Hello, World!", Coffe.sh("Ifmmp, Xpsme!"));
   }

   @Test
   public void shiftsBothCasesAndWraps() {
      assertEquals("abcxyz", Coffe.sh("bcdyza"));
      assertEquals("ABCXYZ", Coffe.sh("BCDYZA"));
   }

   @Test
   public void leavesNonLettersAndEmptyText() {
      // Digits, spaces and punctuation are expected back unchanged.
      assertEquals("0 9 .,!?-_", Coffe.sh("0 9 .,!?-_"));
      assertEquals("", Coffe.sh(""));
   }
}
