/*
 * Checks how EServiceEcrCallbacks turns plugin answers into terminal values. answering builds
 * callbacks around an anonymous plugin whose selection and input bridge methods return fixed
 * values, so no prompt or event is ever sent.
 */
package pl.welmeto.eservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EServiceEcrCallbacksTest {
  /** Callbacks whose plugin answers every selection and input with the given values. */
  private static EServiceEcrCallbacks answering(int selection, String input) {
    return new EServiceEcrCallbacks(new EServiceTerminalPlugin() {
      @Override
      int bridgeSelectOrNone(String kind, String[] options, String header) {
        return selection;
      }

      @Override
      String bridgeGetInput(String kind, String prompt, int minLength, int maxLength) {
        return input;
      }
    });
  }

  @Test
  public void currencyIndexIsOneBasedWithZeroForNone() {
    // Selection index 0 becomes currency 1, and -1 ("none") becomes 0.
    assertEquals(1, answering(0, null).askForCurrency(new String[] {"PLN", "EUR"}));
    assertEquals(0, answering(-1, null).askForCurrency(new String[] {"PLN", "EUR"}));
  }

  @Test
  public void userDataIsEmptiedByOneRefusedCharacter() {
    // One refused character empties the whole input instead of being dropped. A null answer, as on
    // cancel or timeout, also gives "".
    assertEquals("", answering(0, "12a4").getUserData("", 4, 4, Character::isDigit));
    assertEquals("1234", answering(0, "1234").getUserData("", 4, 4, Character::isDigit));
    assertEquals("", answering(0, null).getUserData("", 4, 4, Character::isDigit));
  }
}
