// Stand-in for the eService ECR library (not served here): what the terminal asks of the cash
// register while a transaction runs.
package ecrlib.api;

import ecrlib.api.enums.EcrTerminalStatus;

public interface EcrCallbacks {
  boolean askForSignature(String message);

  boolean askForCopy(String message);

  boolean showYesNoScreen(String message);

  void waitForCardRemoval(String message);

  void showPromptScreen(String message);

  void showOkScreen(String message);

  /** Returns false to stop the transaction. */
  boolean waitForCard(String message);

  /** Returns false to stop the transaction. */
  boolean waitForPin(String message);

  void handleStatusChange(EcrTerminalStatus status);

  String getCashbackAmount(String prompt, int minLength, int maxLength);

  String getAuthorizationCode(String prompt, int minLength, int maxLength);

  String getAmount(String prompt, int minLength, int maxLength);

  String getUserData(String prompt, int minLength, int maxLength, EcrCallbackDataInput callback);

  int askForCurrency(String[] messages);

  /** Returns the chosen index, or -1 for none. */
  int askForSelection(String[] messages, String headerMessage);

  void handleBusLog(String message);

  void handleDevLog(String message);

  void handleCommLog(String message);
}
