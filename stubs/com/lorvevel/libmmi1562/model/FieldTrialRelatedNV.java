// Stand-in for the device maker's SDK (not to be had): a report the MMI listener names; the app
// reads none of it.
package com.lorvevel.libmmi1562.model;

public class FieldTrialRelatedNV {
}
