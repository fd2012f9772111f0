/*
 * Checks PrintoutDecor.decorate on hand-made printouts. card and reversal build the Info each case
 * needs, and decorate passes width 0 so lines compare exactly. The cases cover the BLIK line, the
 * card-set line after the PAN or AID, the "?" reversal marker, and the voided banner. One case
 * checks that decorating an already decorated list changes nothing.
 */
package pl.welmeto.eservice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class PrintoutDecorTest {
  /** Width 0 leaves lines unpadded, so they compare exactly. */
  private static List<String> decorate(PrintoutDecor.Info info, String... lines) {
    return PrintoutDecor.decorate(List.of(lines), 0, info);
  }

  private static PrintoutDecor.Info card(String cardset, String sourceCode, String blikCode) {
    PrintoutDecor.Info info = new PrintoutDecor.Info();
    info.cardset = cardset;
    info.sourceCode = sourceCode;
    info.blikCode = blikCode;
    return info;
  }

  private static PrintoutDecor.Info reversal(String originalType, String reverseNo, boolean accepted) {
    PrintoutDecor.Info info = new PrintoutDecor.Info();
    info.reversal = true;
    info.originalType = originalType;
    info.reverseNo = reverseNo;
    info.accepted = accepted;
    return info;
  }

  @Test
  public void blikLineReplacesThePanOnlyForAValidCodeNotPrintedYet() {
    // A six-digit code replaces the masked PAN line.
    assertEquals(List.of("SPRZEDAŻ", "PŁATNOŚĆ BLIK 123456", ""),
        decorate(card("BLIK", "", "123456"), "SPRZEDAŻ", "*********4821", ""));
    // A code with letters leaves the PAN line as printed.
    assertEquals(List.of("SPRZEDAŻ", "*********4821", ""), decorate(card("BLIK", "", "12ab56"), "SPRZEDAŻ", "*********4821", ""));
    // A code the PAN line already ends with does not replace it either.
    assertEquals(List.of("*********4821", ""), decorate(card("BLIK", "", "4821"), "*********4821", ""));
  }

  @Test
  public void cardSetLineFollowsThePanOrItsAidOnABlankLineOrInsertedAndNeverTwice() {
    PrintoutDecor.Info visa = card("VISA", "P", "");
    // The blank line after the PAN becomes the card set with its source code in brackets.
    List<String> once = decorate(visa, "****1234", "", "KWOTA");
    assertEquals(List.of("****1234", "VISA (P)", "KWOTA"), once);
    // Decorating the result again returns it unchanged, so the line is never added twice.
    assertEquals(once, PrintoutDecor.decorate(once, 0, visa));
    // With an AID line after the PAN, the blank after the AID is used instead.
    assertEquals(List.of("****1234", "AID: A0", "VISA (P)", "KWOTA"), decorate(visa, "****1234", "AID: A0", "", "KWOTA"));
    // With no blank line, the card-set line is inserted after the PAN.
    assertEquals(List.of("****1234", "VISA (P)", "KWOTA"), decorate(visa, "****1234", "KWOTA"));
    // With the AID as the last line, the card-set line is appended.
    assertEquals(List.of("****1234", "AID: A0", "VISA (P)"), decorate(visa, "****1234", "AID: A0"));
  }

  @Test
  public void reversalMarkerNamesASaleOrRefundOriginalWithAVoidLine() {
    // The "?" line becomes the void header, the receipt number padded to six digits (42 becomes
    // 000042), a blank line, and the original type's name; the blank line before "?" is dropped.
    assertEquals(List.of("T", "UNIEWAŻNIENIE", "DLA DOW. SPRZEDAŻY: 000042", "", "SPRZEDAŻ", "KWOTA"),
        decorate(reversal("TRANS_SALE", "42", false), "T", "", "?", "KWOTA"));
    // A refund original prints ZWROT as its type.
    assertEquals(List.of("UNIEWAŻNIENIE", "DLA DOW. SPRZEDAŻY: 000042", "ZWROT"),
        decorate(reversal("TRANS_REFUND", "42", false), "?"));
    // After an English line the marker is in English, and the seven-digit 1234567 is left
    // unpadded.
    assertEquals(List.of("TRANSACTION AMOUNT", "VOID", "FOR RECEIPT NO: 1234567", "SALE"),
        decorate(reversal("TRANS_SALE", "1234567", false), "TRANSACTION AMOUNT", "?"));
  }

  @Test
  public void reversalMarkerOfAnotherOriginalIsTheVoidItself() {
    // For an original that is neither sale nor refund, the receipt line comes first, then the
    // header, with no type line.
    assertEquals(List.of("DLA DOW. SPRZEDAŻY: 000007", "UNIEWAŻNIENIE"), decorate(reversal("", "7", false), "?"));
    // A reverseNo that is not all digits, such as "x7", gives no receipt line at all.
    assertEquals(List.of("TRANSACTION AMOUNT", "VOID"), decorate(reversal("TRANS_REVERSAL", "x7", false), "TRANSACTION AMOUNT", "?"));
  }

  @Test
  public void voidedBannerGoesAboveTheAuthCodeOnlyWhenAcceptedAndOnce() {
    // When accepted, a blank line, the banner and another blank line go just above the auth-code
    // line.
    assertEquals(List.of("UNIEWAŻNIENIE", "KWOTA", "", "TRANSAKCJA UNIEWAŻNIONA", "", "KOD AUTORYZACYJNY: 1"),
        decorate(reversal("", "", true), "?", "KWOTA", "KOD AUTORYZACYJNY: 1"));
    // A declined void gets no banner.
    assertEquals(List.of("UNIEWAŻNIENIE", "KWOTA", "KOD AUTORYZACYJNY: 1"),
        decorate(reversal("", "", false), "?", "KWOTA", "KOD AUTORYZACYJNY: 1"));
    // A banner already present is not added a second time.
    assertEquals(List.of("UNIEWAŻNIENIE", "TRANSAKCJA UNIEWAŻNIONA", "KOD AUTORYZACYJNY: 1"),
        decorate(reversal("", "", true), "?", "TRANSAKCJA UNIEWAŻNIONA", "KOD AUTORYZACYJNY: 1"));
  }
}
