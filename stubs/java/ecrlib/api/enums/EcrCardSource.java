// Stand-in for the eService ECR library (not served here): how the card was read.
package ecrlib.api.enums;

public enum EcrCardSource {
  READER_CTLS,
  READER_MAGSTRIPE,
  READER_ICC,
  READER_MANUAL
}
