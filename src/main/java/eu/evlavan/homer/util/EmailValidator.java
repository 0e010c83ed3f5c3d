/*
 * Checks only the shape of an address with one anchored pattern; null gives false instead of an
 * exception.
 */
package eu.evlavan.homer.util;

import java.util.regex.Pattern;

/*
 * Plain syntax check of an e-mail address (local part, '@', domain with a dot).
 * The cloud decides whether the address really exists.
 */
public final class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile(
			"^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

	private EmailValidator() {
	}

	public static boolean isValid(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
