/** The player's profile as the share message shows it. */
package unnamed;

final class Profile {
	private Profile() {
	}

	// The text id of the profile's rank name.
	static final int rankTextId() {
		// This is always text id 6.
		return 6;
	}
}
