/*
 * Lists names and e-mail addresses that the two Validators checks must accept or reject. Null and
 * empty fail both. A name may be an e-mail address, a host-like name or a short code, but not text
 * with a space or a colon. An address needs an @ with something after it, and a colon makes it
 * fail.
 */
package com.valrador.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ValidatorsTest {
    @Test
    public void names() {
        assertTrue(Validators.isNameValid("bob@example.com"));
        assertTrue(Validators.isNameValid("office-pc.local"));
        assertTrue(Validators.isNameValid("Xk3q9Z"));
        assertFalse(Validators.isNameValid(null));
        assertFalse(Validators.isNameValid(""));
        assertFalse(Validators.isNameValid("Enter Code"));
        assertFalse(Validators.isNameValid("bob:office-pc"));
    }

    @Test
    public void emails() {
        assertTrue(Validators.isEmailValid("bob@example.com"));
        assertFalse(Validators.isEmailValid(null));
        assertFalse(Validators.isEmailValid(""));
        assertFalse(Validators.isEmailValid("Enter email"));
        assertFalse(Validators.isEmailValid("bob"));
        assertFalse(Validators.isEmailValid("bob@"));
        assertFalse(Validators.isEmailValid("bob:x@example.com"));
    }
}
