// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.license.verification;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Verifies that classes come from signed jars: each class given that was loaded from a jar must come
 * from a jar whose entries are all signed and verify. Classes loaded from a class folder pass.
 */
public final class JarVerifier {

	private JarVerifier() {
	}

	public static void verify(Class<?>... classes) throws GeneralSecurityException {
		for (Class<?> cls : classes) {
			CodeSource source = cls.getProtectionDomain().getCodeSource();
			URL location = source == null ? null : source.getLocation();
			if (location == null) {
				continue;
			}
			Path path;
			try {
				path = Paths.get(location.toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				throw new GeneralSecurityException("Cannot locate " + cls.getName() + " at " + location, e);
			}
			if (path.toFile().isFile()) {
				verifyJar(path, cls);
			}
		}
	}

	private static void verifyJar(Path jar, Class<?> cls) throws GeneralSecurityException {
		try (JarFile jarFile = new JarFile(jar.toFile(), true)) {
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				// reading an entry to its end checks its digest against the signature
				try (InputStream in = jarFile.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
						// read on
					}
				}
				if (entry.getCodeSigners() == null || entry.getCodeSigners().length == 0) {
					throw new GeneralSecurityException("The jar of " + cls.getName() + " (" + jar + ") is not signed: "
							+ entry.getName());
				}
			}
		} catch (SecurityException e) {
			throw new GeneralSecurityException("The jar of " + cls.getName() + " (" + jar + ") does not verify", e);
		} catch (IOException e) {
			throw new GeneralSecurityException("Cannot read the jar of " + cls.getName() + " (" + jar + ")", e);
		}
	}
}
