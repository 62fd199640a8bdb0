package belnodor.analysis;

/**
 * A finding recorded on a class summary.
 */
public final class SummaryRecord {
}
