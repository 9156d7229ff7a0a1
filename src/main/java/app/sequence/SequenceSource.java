package app.sequence;

/** A sequence that OnceSequence hands out for a single iteration. */
public interface SequenceSource extends Sequence {
}
