/*
 * Tells whether the step a report entry records succeeded or failed.
 */
package com.ht.serverservice.report;

public enum ReportStatus
{
    STATUS_SUCCEED,
    STATUS_FAILED
}
