package com.quadarix.core;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Stack;

final class TextWrapper {

    /**
     * Breaks text at spaces so each line fits maxWidth dp, capped at the max texture size. Words
     * wider than a line are split by characters. A maxWidth of 0 returns the text unchanged.
     */
    static String wrapText(String text, final float textSize, final int maxWidth) {
        Paint paint = new Paint();
        paint.setTextSize(DisplayUtils.dpToPx((int) textSize));

        if (maxWidth != 0) {
            float limit = (float) Math.min(DisplayUtils.dpToPx(maxWidth), DisplayUtils.queryMaxTextureSize());

            StringBuilder newLine = new StringBuilder();
            ArrayList<String> result = new ArrayList<>();

            String[] words = text.split(" ");

            for (int current = 0 ; current < words.length; current++) {
                String word = words[current];
                // The measured width includes the trailing space after each word already on the
                // line.
                float length = paint.measureText(newLine.toString() + word); // width in case word is appended

                if (length <= limit) { // word will fit on the current line
                    newLine.append(word).append(" ");
                    if (current == words.length - 1) { // done with the last word.
                        result.add(newLine.toString());
                    }

                } else if (newLine.toString().contains(" ")) { // current word makes line too long, but the line already holds one or more full words.
                    result.add(newLine.toString());
                    newLine = new StringBuilder();
                    // The retry lands on an empty line. The word then either fits or goes to the
                    // splitting branch, so it cannot loop forever.
                    current--; // run the word again on a new line

                } else { // current word is longer than a single line
                    Stack<Character> toBeInserted = new Stack<>();

                    // Characters are taken off the end until the rest fits. At least one character
                    // is always kept, even if wider than the limit. The stack pops them back in
                    // their original order as the next word.
                    while (paint.measureText(word) >= limit && word.length() > 1) {
                        char last = word.charAt(word.length() - 1);
                        word = word.substring(0, word.length() - 1);
                        toBeInserted.push(last);
                    }
                    result.add(newLine.append(word).toString());
                    newLine = new StringBuilder();

                    StringBuilder modified = new StringBuilder();

                    while (!toBeInserted.isEmpty()) {
                        modified.append(toBeInserted.pop());
                    }

                    if(modified.length() > 0) { // only add extra word if needed
                        int len = words.length;
                        String[] newWords = new String[len + 1];
                        // shift words
                        for (int j = 0; j < newWords.length - 1; ++j) {
                            // Words after current move up one slot to make room for the split-off
                            // remainder at current + 1.
                            newWords[(j < current + 1) ? j : j + 1] = words[j];
                        }
                        newWords[current + 1] = modified.toString();
                        words = newWords;
                    }
                }
            }

            newLine = new StringBuilder();
            for (String pieces : result) { // combine parts including extra "\n"
                // Pieces that are empty or hold only blanks and newlines are dropped.
                if (pieces != null && !pieces.isEmpty() ? !pieces.replace("\n", "").trim().isEmpty() : false) {
                    newLine.append(pieces);
                    if (!pieces.contains("\n")) { // if line was too long, add extra "\n"
                        newLine.append("\n");
                    }
                }
            }
            // The final trailing newline is removed.
            if (newLine.length() != 0 && newLine.length() - 1 == newLine.lastIndexOf("\n")) {
                newLine.deleteCharAt(newLine.length() - 1);
            }
            text = newLine.toString();
        }
        return text;
    }
}
