package com.priravex.driver;

/**
 * The receipt screen of the "allpro" partner, named by a partner branch of MainActivity that never
 * runs for this app; it is the fare summary with the same extras.
 */
public class AllproSummaryActivity extends FareSummaryViewActivity {
}
