/*
 * Signs an APK from the command line with one apksig signer, built from an X.509 certificate and a
 * PKCS#8 key. The KeyFactory is chosen by the certificate's public key algorithm, so the key file
 * must use that same algorithm.
 */
package pxb.android.axml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import com.android.apksig.ApkSigner;

/** args: certificate (PEM or DER), PKCS#8 DER key, APK, signed APK. */
public class SignApk {
	public static void main(String[] args) throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Pack.readFile(new File(args[0]))));
		PrivateKey key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm())
				.generatePrivate(new PKCS8EncodedKeySpec(Pack.readFile(new File(args[1]))));
		// The only signer is named CERT.
		new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("CERT", key, List.of(cert)).build()))
				.setInputApk(new File(args[2])).setOutputApk(new File(args[3])).build().sign();
	}
}
