package org.eclipse.passage.lic.users.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class UsersResourceFactoryImplTest {

	@TempDir
	Path folder;

	@Test
	void savesAsXmiAndLoadsBack() throws IOException {
		URI uri = URI.createFileURI(folder.resolve("users.xmi").toString()); //$NON-NLS-1$
		EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
		annotation.setSource("anvil"); //$NON-NLS-1$
		annotation.getDetails().put("version", "1.2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		Resource saved = new UsersResourceFactoryImpl().createResource(uri);
		saved.getContents().add(annotation);
		saved.save(null);
		assertTrue(Files.readString(folder.resolve("users.xmi")).contains("xmi:version")); //$NON-NLS-1$ //$NON-NLS-2$

		Resource loaded = new UsersResourceFactoryImpl().createResource(uri);
		loaded.load(null);
		EAnnotation read = (EAnnotation) loaded.getContents().get(0);
		assertEquals("anvil", read.getSource()); //$NON-NLS-1$
		assertEquals("1.2.0", read.getDetails().get("version")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void loadOfMissingFileFails() {
		Resource resource = new UsersResourceFactoryImpl()
				.createResource(URI.createFileURI(folder.resolve("missing.xmi").toString())); //$NON-NLS-1$
		assertThrows(IOException.class, () -> resource.load(null));
	}

}
