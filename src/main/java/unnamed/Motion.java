package unnamed;

/** Opaque object GameScreen only constructs. */
final class Motion {
}
