package unnamed;

/** Host-side notifications from the race screen (the fourth GameScreen constructor argument, BaseScreen scene). */
interface Listener {
	/**
	 * ms is the elapsed time in milliseconds.
	 */
	void update(int ms);

	void setActive(boolean active);
}
