// Stand-in for the eService ECR library (not served here): which characters an input accepts.
package ecrlib.api;

public interface EcrCallbackDataInput {
  boolean isCharacterAllowed(char c);
}
