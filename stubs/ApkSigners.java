// Stand-in for the device's package parser: on the JVM, Robolectric's getPackageArchiveInfo can't
// read an APK's signers. This shadow keeps Robolectric's real parse of the package and adds the
// signers that apksig verifies in the APK, or gives null when the APK doesn't verify.
package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ApkSigners extends ShadowApplicationPackageManager {
	private static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
		if (info == null || (flags & SIGNERS) == 0) {
			return info;
		}
		try {
			ApkVerifier.Result result = new ApkVerifier.Builder(new File(path)).build().verify();
			if (!result.isVerified()) {
				return null;
			}
			List<X509Certificate> certificates = result.getSignerCertificates();
			Signature[] signers = new Signature[certificates.size()];
			for (int i = 0; i < signers.length; i++) {
				signers[i] = new Signature(certificates.get(i).getEncoded());
			}
			// Asking for either flag fills both signatures and signingInfo here, while on a device
			// GET_SIGNATURES fills only signatures and GET_SIGNING_CERTIFICATES only signingInfo.
			info.signatures = signers;
			info.signingInfo = signingInfo(signers);
			return info;
		} catch (Exception unreadable) {
			return null;
		}
	}

	/** A SigningInfo holding these signers: Robolectric's shadow keeps them, the constructor can't. */
	public static SigningInfo signingInfo(Signature... signers) {
		SigningInfo info = new SigningInfo();
		((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
		return info;
	}
}
