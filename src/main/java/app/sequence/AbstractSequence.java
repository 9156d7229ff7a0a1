/*
 * Base type for the sequence classes; it adds nothing to RangeAppender.
 */
package app.sequence;

import collections.RangeAppender;

public abstract class AbstractSequence extends RangeAppender {
}
