/*
 * Sets a Start activity's summary TextView to the given text each time it runs.
 */
package com.jaldelor.hookt.activity;

class SummaryTextUpdater implements Runnable {

  final Start start;
  final CharSequence text;

  SummaryTextUpdater(Start start, CharSequence text) {
    this.start = start;
    this.text = text;
  }

  @Override
  public void run() {
    start.summary.setText(text);
  }
}
