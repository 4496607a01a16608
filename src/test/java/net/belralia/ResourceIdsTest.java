/*
 * Reads the resource ids that aapt wrote to target/generated-r/R.java and compares them, keyed by
 * type and field name, with the R class compiled into the app.
 */
package net.belralia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The ids that aapt gives the resources are the ones that holybible/R.java compiles in. */
public class ResourceIdsTest {
	@Test
	public void aaptIdsMatchTheCompiledR() throws Exception {
		Map<String, Integer> aapt = new TreeMap<>();
		String type = null;
		// Each class line sets the current type, and each int line after it is stored as
		// type.name. Parsing is unsigned, so hex values with the top bit set do not overflow.
		Matcher m = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*0x([0-9a-fA-F]+)")
				.matcher(Files.readString(Path.of("target/generated-r/R.java")));
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
			} else {
				aapt.put(type + "." + m.group(2), Integer.parseUnsignedInt(m.group(3), 16));
			}
		}
		Map<String, Integer> compiled = new TreeMap<>();
		// Reflection over R's nested classes builds the same type.name keys from the compiled ids.
		for (Class<?> c : net.belralia.platform.android.holybible.R.class.getDeclaredClasses()) {
			for (Field f : c.getFields()) {
				compiled.put(c.getSimpleName() + "." + f.getName(), f.getInt(null));
			}
		}
		assertEquals(compiled, aapt);
	}
}
