package com.melvitro.report;

/**
 * Report helper that DtoForm holds; it has no members of its own yet.
 */
public class SqlReport {
}
