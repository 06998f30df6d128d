package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Job 19: ciphers, hashes, lookups and Base64.
 */
class CipherTest {

    @Test
    void ciphersAndHashesStopAtTheirHiddenAlgorithmNames() {
        assertThrows(NullPointerException.class, () -> AesStringCipher.encryptString("Bob cheats", "secret"));
        assertThrows(NullPointerException.class, () -> AesStringCipher.decryptBytes(new byte[64], "secret"));
        assertThrows(NullPointerException.class, () -> StringCipher.wrap("secret", "salt"));
    }

    @Test
    void classesAndMethodsAreLookedUp() {
        assertSame(String.class, CryptoHelper.loadClass("no.such.Type", "java.lang.String"));
        assertNull(CryptoHelper.loadClass("no.such.Type", "no.other.Type"));
        assertTrue(CryptoHelper.isClassAvailable("java.util.List"));
        assertTrue(CryptoHelper.hasMethod(String.class, "length"));
        assertTrue(CryptoHelper.hasMethod(String.class, "charAt", int.class));
        assertFalse(CryptoHelper.hasMethod(String.class, "charAt", long.class));
        assertThrows(NullPointerException.class, () -> CryptoHelper.loadClass(null));
    }

    @Test
    void base64CarriesBytesAndText() {
        byte[] bytes = {0, -1, 42, 7};
        assertArrayEquals(bytes, Base64Utils.decodeBytes(Base64Utils.encodeBytes(bytes).getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Qm9i", Base64Utils.encodeString("Bob"));
        assertEquals("Bob", Base64Utils.decodeString("Qm9i"));
        assertNull(Base64Utils.decodeString("not base64!"));
        assertNull(Base64Utils.encodeString(null));
    }
}
