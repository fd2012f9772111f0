// Stand-in for the eService ECR library (not served here): the terminal's state.
package ecrlib.api.enums;

public enum EcrTerminalStatus {
  READY,
  BUSY,
  WAITING_FOR_CARD,
  AUTHORIZING
}
