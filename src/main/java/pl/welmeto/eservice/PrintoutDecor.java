/*
 * Rewrites a terminal printout's text lines before printing, using the transaction facts in Info.
 * For a BLIK cardset it replaces the masked card-number line with a BLIK payment line. Otherwise
 * it inserts a cardset line with a source letter below that number. For reversals it replaces a
 * lone "?" line with a transaction label, adds void and receipt-number lines, and, when accepted,
 * adds a voided banner above the authorization code. English or Polish wording is guessed from the
 * printout, and any exception yields an unchanged copy of the input.
 */
package pl.welmeto.eservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PrintoutDecor {
  /**
   * Null string fields are read as empty. originalType is compared against "TRANS_SALE" and
   * "TRANS_REFUND".
   */
  static final class Info {
    String cardset = "";
    String sourceCode = "";
    String blikCode = "";
    boolean reversal;
    boolean accepted;
    String reverseNo = "";
    String originalType = "";
  }

  private PrintoutDecor() {}

  /**
   * The letters returned here are the ones hasSourceLine looks for in parentheses. Null or unknown
   * types give "".
   */
  static String sourceCodeOf(String sourceType) {
    if (sourceType == null) return "";
    switch (sourceType) {
      case "READER_CTLS": return "B";
      case "READER_MAGSTRIPE": return "C";
      case "READER_ICC": return "P";
      case "READER_MANUAL": return "M";
      default: return "";
    }
  }

  static List<String> decorate(List<String> input, int width, Info info) {
    // Edits happen on a copy so the caller's list is never changed. A null info or an empty list
    // returns that copy as is.
    List<String> lines = new ArrayList<>(input);
    if (info == null || lines.isEmpty()) return lines;

    try {
      boolean english = isEnglish(lines);
      int panIndex = indexOfPan(lines);
      String cardset = info.cardset == null ? "" : info.cardset.trim();

      if (cardset.toUpperCase(Locale.ROOT).contains("BLIK")) {
        String blik = info.blikCode == null ? "" : info.blikCode.trim();
        // The code must be up to six asterisks then 4 to 12 digits, e.g. "***1234". It is skipped
        // if already present anywhere, so a second pass does not duplicate it.
        if (panIndex >= 0 && blik.matches("\\*{0,6}[0-9]{4,12}") && !containsText(lines, blik)) {
          lines.set(panIndex, left("PŁATNOŚĆ BLIK " + blik, width));
        }
      } else if (!cardset.isEmpty() && panIndex >= 0 && !hasSourceLine(lines)) {
        String line = cardset;
        if (info.sourceCode != null && !info.sourceCode.isEmpty()) line += " (" + info.sourceCode + ")";
        int insertAt = panIndex + 1;
        // Example: with the card number at index 3 and an "AID" line at 4, the cardset line
        // targets index 5.
        if (insertAt < lines.size() && upper(lines.get(insertAt)).startsWith("AID")) insertAt = panIndex + 2;
        // A blank line at the target is reused. Otherwise the line is inserted, with Math.min
        // keeping the index within the range add accepts.
        if (insertAt < lines.size() && isBlank(lines.get(insertAt))) {
          lines.set(insertAt, left(line, width));
        } else {
          lines.add(Math.min(insertAt, lines.size()), left(line, width));
        }
      }

      if (info.reversal) {
        int marker = indexOfQuestionMark(lines);
        if (marker >= 0) {
          String originalType = info.originalType == null ? "" : info.originalType;
          // For a sale or refund original, the marker names that type and a separate void line is
          // added. Any other original type shows only the void label.
          boolean refund = "TRANS_SALE".equals(originalType) || "TRANS_REFUND".equals(originalType);
          String markerText = refund
              ? ("TRANS_REFUND".equals(originalType) ? (english ? "REFUND" : "ZWROT") : (english ? "SALE" : "SPRZEDAŻ"))
              : (english ? "VOID" : "UNIEWAŻNIENIE");
          lines.set(marker, center(markerText, width));

          List<String> extra = new ArrayList<>();
          if (refund) extra.add(left(english ? "VOID" : "UNIEWAŻNIENIE", width));
          String reverseNo = info.reverseNo == null ? "" : info.reverseNo.trim();
          if (reverseNo.matches("[0-9]{1,12}")) {
            // Short numbers are zero-padded to six digits, so "42" becomes "000042". The 12-digit
            // limit keeps Long.parseLong within range.
            if (reverseNo.length() < 6) {
              reverseNo = String.format(Locale.ROOT, "%06d", Long.parseLong(reverseNo));
            }
            extra.add(left((english ? "FOR RECEIPT NO: " : "DLA DOW. SPRZEDAŻY: ") + reverseNo, width));
          }
          if (!extra.isEmpty()) {
            int insertAt = marker;
            // Inserting before a blank line directly above the marker keeps that blank between the
            // new lines and the label.
            if (insertAt > 0 && isBlank(lines.get(insertAt - 1))) insertAt--;
            lines.addAll(insertAt, extra);
          }

          if (info.accepted) {
            // Searched after the earlier insertions so the index is current. The banner is skipped
            // if its text already appears.
            int authIndex = indexOfAuthCode(lines);
            if (authIndex >= 0 && !containsText(lines, english ? "VOIDED" : "UNIEWAŻNIONA")) {
              List<String> voided = new ArrayList<>();
              // A leading blank is added only when the authorization line is first or the line
              // above is not blank.
              if (authIndex == 0 || !isBlank(lines.get(authIndex - 1))) voided.add(left("", width));
              voided.add(center(english ? "TRANSACTION VOIDED" : "TRANSAKCJA UNIEWAŻNIONA", width));
              voided.add(left("", width));
              lines.addAll(authIndex, voided);
            }
          }
        }
      }
    } catch (Throwable ignored) {
      return new ArrayList<>(input);
    }

    return lines;
  }

  private static boolean isEnglish(List<String> lines) {
    for (String line : lines) {
      // English if any line contains either of these labels; otherwise Polish texts are used.
      String up = upper(line);
      if (up.contains("SLIP NUMBER") || up.contains("TRANSACTION AMOUNT")) return true;
    }
    return false;
  }

  private static int indexOfPan(List<String> lines) {
    for (int i = 0; i < lines.size(); i++) {
      String trimmed = lines.get(i).trim();
      // Matches at least three asterisks, then asterisks, spaces or digits, with at least one
      // digit, e.g. "**** **** 1234".
      if (trimmed.matches("(?s)\\*{3,}[* 0-9]*[0-9].*")) return i;
    }
    return -1;
  }

  private static int indexOfQuestionMark(List<String> lines) {
    for (int i = 0; i < lines.size(); i++) {
      if ("?".equals(lines.get(i).trim())) return i;
    }
    return -1;
  }

  private static int indexOfAuthCode(List<String> lines) {
    for (int i = 0; i < lines.size(); i++) {
      String line = upper(lines.get(i));
      if (line.startsWith("KOD AUTORYZACYJNY") || line.startsWith("AUTH. CODE")) return i;
    }
    return -1;
  }

  private static boolean hasSourceLine(List<String> lines) {
    for (String line : lines) {
      // Matches a line ending in non-space, space and a parenthesised source letter, e.g. "VISA
      // (C)".
      if (line.trim().matches("(?s).*\\S \\([BCPM]\\)")) return true;
    }
    return false;
  }

  private static boolean containsText(List<String> lines, String value) {
    String needle = value.toUpperCase(Locale.ROOT);
    for (String line : lines) {
      if (line.toUpperCase(Locale.ROOT).contains(needle)) return true;
    }
    return false;
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  private static String upper(String value) {
    return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
  }

  /**
   * Pads on the right to width. Longer values are kept whole, not truncated.
   */
  private static String left(String value, int width) {
    StringBuilder out = new StringBuilder(value);
    while (out.length() < width) out.append(' ');
    return out.toString();
  }

  private static String center(String value, int width) {
    // The odd leftover space goes right: "VOID" in width 11 gets 3 spaces before and 4 after.
    // Values wider than width get no padding.
    int pad = Math.max(0, (width - value.length()) / 2);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < pad; i++) out.append(' ');
    out.append(value);
    while (out.length() < width) out.append(' ');
    return out.toString();
  }
}
