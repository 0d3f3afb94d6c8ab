package io.pelvenor.host.desktop.updater

import java.io.File
import java.io.InputStream
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.bouncycastle.util.encoders.Hex

/**
 * Checks that [signature] (a detached OpenPGP signature, armored or binary) signs [file] with the
 * key ring in [publicKeys] whose primary key has [fingerprint] (hex, spaces ignored). Throws with
 * the reason otherwise.
 */
internal fun verifyDetachedSignature(file: File, signature: ByteArray, publicKeys: InputStream, fingerprint: String) {
    val wanted = fingerprint.replace(" ", "")
    val ring = PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(publicKeys), BcKeyFingerprintCalculator())
        .keyRings.asSequence()
        .firstOrNull { Hex.toHexString(it.publicKey.fingerprint).equals(wanted, ignoreCase = true) }
        ?: error("No key with fingerprint $wanted")
    val sig = (BcPGPObjectFactory(PGPUtil.getDecoderStream(signature.inputStream())).nextObject() as? PGPSignatureList)
        ?.firstOrNull() ?: error("Not an OpenPGP signature")
    val key = ring.getPublicKey(sig.keyID) ?: error("Signed by another key (%016X)".format(sig.keyID))
    sig.init(BcPGPContentVerifierBuilderProvider(), key)
    file.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            sig.update(buf, 0, n)
        }
    }
    check(sig.verify()) { "Signature does not match ${file.name}" }
}
