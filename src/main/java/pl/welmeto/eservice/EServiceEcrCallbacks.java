/*
 * Adapts the payment-terminal library's callback interface onto bridge methods of a terminal
 * plugin, tagging each call with a short kind string such as "signature" or "wait_pin". Yes/no
 * prompts, info screens, text input, selections and log lines each go to a matching bridge method.
 * The plugin reference is replaceable through setPlugin, so all callbacks use whichever plugin was
 * set last.
 */
package pl.welmeto.eservice;

import ecrlib.api.EcrCallbackDataInput;
import ecrlib.api.EcrCallbacks;
import ecrlib.api.enums.EcrTerminalStatus;

public class EServiceEcrCallbacks implements EcrCallbacks {
  /**
   * Volatile so that a plugin replaced through setPlugin is visible to other threads that invoke
   * these callbacks.
   */
  private volatile EServiceTerminalPlugin plugin;

  public EServiceEcrCallbacks(EServiceTerminalPlugin plugin) {
    this.plugin = plugin;
  }

  void setPlugin(EServiceTerminalPlugin plugin) {
    // A null argument is ignored, so the callbacks keep the previous plugin instead of losing it.
    if (plugin != null) this.plugin = plugin;
  }

  @Override
  public boolean askForSignature(String message) {
    return plugin.bridgeAskYesNo("signature", message, false);
  }

  @Override
  public boolean askForCopy(String message) {
    return plugin.bridgeAskYesNo("copy", message, false);
  }

  @Override
  public boolean showYesNoScreen(String message) {
    return plugin.bridgeAskYesNo("generic", message, false);
  }

  @Override
  public void waitForCardRemoval(String message) {
    plugin.bridgeInfo("card_removal", message);
  }

  @Override
  public void showPromptScreen(String message) {
    plugin.bridgeInfo("prompt", message);
  }

  @Override
  public void showOkScreen(String message) {
    plugin.bridgeInfo("ok", message);
  }

  @Override
  public boolean waitForCard(String message) {
    plugin.bridgeInfo("wait_card", message);
    // After the info screen is shown, the result is true unless the plugin reports a pending
    // cancel request.
    return !plugin.bridgeCancelRequested();
  }

  @Override
  public boolean waitForPin(String message) {
    plugin.bridgeInfo("wait_pin", message);
    return !plugin.bridgeCancelRequested();
  }

  @Override
  public void handleStatusChange(EcrTerminalStatus status) {
    plugin.bridgeStatusChange(status);
  }

  @Override
  public String getCashbackAmount(String prompt, int minLength, int maxLength) {
    return plugin.bridgeGetInput("cashback_amount", prompt, minLength, maxLength);
  }

  @Override
  public String getAuthorizationCode(String prompt, int minLength, int maxLength) {
    return plugin.bridgeGetInput("auth_code", prompt, minLength, maxLength);
  }

  @Override
  public String getAmount(String prompt, int minLength, int maxLength) {
    return plugin.bridgeGetInput("amount", prompt, minLength, maxLength);
  }

  @Override
  public String getUserData(String prompt, int minLength, int maxLength, EcrCallbackDataInput callback) {
    String value = plugin.bridgeGetInput("user_data", prompt, minLength, maxLength);
    // A null input becomes "". One character rejected by the callback discards the whole value,
    // also giving "". With a null callback, every character passes.
    if (value == null) return "";
    for (int i = 0; i < value.length(); i++) {
      if (callback != null && !callback.isCharacterAllowed(value.charAt(i))) return "";
    }
    return value;
  }

  @Override
  public int askForCurrency(String[] messages) {
    int selected = plugin.bridgeSelectOrNone("currency", messages, "Wybierz walutę");
    // The plugin's choice is zero-based and is shifted to one-based, so index 2 returns 3. Any
    // negative result, meaning nothing was chosen, returns 0.
    if (selected < 0) return 0;
    return selected + 1;
  }

  @Override
  public int askForSelection(String[] messages, String headerMessage) {
    return plugin.bridgeSelect("selection", messages, headerMessage);
  }

  @Override
  public void handleBusLog(String message) {
    plugin.bridgeLog("bus", message);
  }

  @Override
  public void handleDevLog(String message) {
    plugin.bridgeLog("dev", message);
  }

  @Override
  public void handleCommLog(String message) {
    plugin.bridgeLog("comm", message);
  }
}
