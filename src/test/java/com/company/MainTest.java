/*
 * Tests the tool's command line by running it on a small plugin jar. The jar holds a compiled
 * fixture class and a plugin.yml. Each test runs the tool through run or runWith, then checks the
 * console output, the dictionary files written into the folder, or the rewritten jar, whose class
 * greet loads and calls as a Supplier. The write and read helpers handle UTF-8 files relative to
 * that folder.
 */
package com.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Main exits through System.exit and keeps its state in static fields and in tmp/, so each run is
// a child java process in its own working folder, as its users start it.
public class MainTest {

    /**
     * The translated jar must hold this exact text again, so the tool has to copy plugin.yml
     * unchanged.
     */
    private static final String PLUGIN_YML = "name: Demo\nmain: fixture.Greeting\n";

    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so a tmp/ or dic.txt left
     * by one test never reaches the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;

    @Before
    public void makePlugin() throws Exception {
        dir = folder.getRoot();
        // getResourceAsStream gives null when the fixture class is not on the test class path, and
        // transferTo then fails with a NullPointerException.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.toPath().resolve("plugin.jar")));
             InputStream cls = getClass().getResourceAsStream("/fixture/Greeting.class")) {
            zip.putNextEntry(new ZipEntry("fixture/"));
            zip.putNextEntry(new ZipEntry("fixture/Greeting.class"));
            cls.transferTo(zip);
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(PLUGIN_YML.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String run(String... args) throws Exception {
        return runWith("UTF-8", args);
    }

    /**
     * The encoding becomes the child's platform charset. The command reuses this JVM's java binary
     * and class path.
     */
    private String runWith(String encoding, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=" + encoding,
                "-cp", System.getProperty("java.class.path"), "com.company.Main"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets tests find error messages in the returned text.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never stalls on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required even when the tool reports an error, as with a missing
        // dictionary.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private void write(String name, String text) throws Exception {
        Path path = dir.toPath().resolve(name);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.toPath().resolve(name)), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private String greet(File jar) throws Exception {
        // With a null parent, only bootstrap classes and the jar are visible, so fixture.Greeting
        // comes from the jar rather than the test class path. Closing the loader releases the jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            return ((Supplier<String>) loader.loadClass("fixture.Greeting").getDeclaredConstructor()
                    .newInstance()).get();
        }
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        // No arguments, -h and --help must each print the same usage text.
        for (String[] args : new String[][] {{}, {"-h"}, {"--help"}}) {
            String output = run(args);
            assertTrue(output, output.contains("Usage: java -jar pf.jar [init/do] [option] plugin.jar"));
            assertTrue(output, output.contains("Options:"));
        }
    }

    @Test
    public void initListsEveryLiteral() throws Exception {
        assertTrue(run("init", "plugin.jar").contains("[ 0% ]"));
        String dic = read("dic.txt");
        // A literal's newline is written as a backslash and n, and each new key gets an empty
        // VALUE.
        assertTrue(dic, dic.contains("KEY:Hello world\nVALUE:\n\n"));
        assertTrue(dic, dic.contains("KEY:Two\\nlines\nVALUE:\n\n"));
        assertTrue(dic, dic.contains("KEY:Keep me\nVALUE:\n\n"));
    }

    @Test
    public void initWithDictionaryListsOnlyNewLiterals() throws Exception {
        // A key counts as known even with an empty VALUE, and the # line is skipped.
        write("known.txt", "# done\nKEY:Hello world\nVALUE:Hallo Welt\n\nKEY:Two\\nlines\nVALUE:\n");
        run("init", "-d", "known.txt", "-o", "file.txt", "plugin.jar");
        String dic = read("file.txt");
        assertFalse(dic, dic.contains("Hello world"));
        assertFalse(dic, dic.contains("Two"));
        assertTrue(dic, dic.contains("KEY:Keep me\n"));

        write("dics/a.txt", "KEY:Keep me\nVALUE:\n\nKEY:|\nVALUE:\n\nKEY:get\nVALUE:\n");
        write("dics/b.txt", "KEY:Two\\nlines\nVALUE:\n");
        write("dics/c.md", "KEY:Hello world\nVALUE:\n");
        run("init", "-d", "dics", "-o", "folder.txt", "plugin.jar");
        dic = read("folder.txt");
        // Only Hello world is left because the .txt files cover the other literals, including "|"
        // and "get", while c.md is not read.
        assertEquals("KEY:Hello world\nVALUE:\n\n", dic);

        // A dictionary that is also the output keeps its entries and gets the new ones.
        write("dic.txt", "KEY:Hello world\nVALUE:Hallo Welt\n\n");
        run("init", "-d", "dic.txt", "plugin.jar");
        dic = read("dic.txt");
        assertTrue(dic, dic.startsWith("KEY:Hello world\nVALUE:Hallo Welt\n\nKEY:"));
        assertTrue(dic, dic.contains("KEY:Keep me\n"));
    }

    @Test
    public void doWritesTranslatedJar() throws Exception {
        // The dictionary is read in the platform's charset and the class gets UTF-8.
        Files.write(dir.toPath().resolve("latin.txt"),
                "KEY:Hello world\nVALUE:Grüße\n".getBytes(StandardCharsets.ISO_8859_1));
        // In ISO-8859-1, ü and ß are one byte each, so getting Grüße back shows the dictionary was
        // decoded with that charset and rewritten as UTF-8.
        runWith("ISO-8859-1", "do", "-d", "latin.txt", "-o", "out.jar", "plugin.jar");
        File jar = new File(dir, "out.jar");
        assertEquals("Grüße|Two\nlines|Keep me|get", greet(jar));

        // A second run replaces the jar, and translating "get" leaves the method's name alone.
        write("dic.txt", "KEY:Hello world\nVALUE:你好，世界\n\nKEY:Two\\nlines\nVALUE:Zwei\\nZeilen\n\n"
                + "KEY:Keep me\nVALUE:\n\nKEY:get\nVALUE:holen\n");
        run("do", "-d", "dic.txt", "-o", "out.jar", "plugin.jar");
        // The tmp folder must be gone after a successful run.
        assertFalse(new File(dir, "tmp").exists());
        try (ZipFile zip = new ZipFile(jar)) {
            assertEquals(PLUGIN_YML, new String(zip.getInputStream(zip.getEntry("plugin.yml")).readAllBytes(),
                    StandardCharsets.UTF_8));
        }
        // Keep me has an empty VALUE and stays as it is. Calling get through Supplier still works,
        // so only the string constant "get" changed.
        assertEquals("你好，世界|Zwei\nZeilen|Keep me|holen", greet(jar));
    }

    @Test
    public void missingDictionaryStops() throws Exception {
        // The tool stops before writing anything.
        assertTrue(run("init", "-d", "missing.txt", "plugin.jar").contains("Dic not exist!"));
        assertFalse(new File(dir, "dic.txt").exists());
        assertTrue(run("do", "plugin.jar").contains("Do mode needs a dic."));
        assertFalse(new File(dir, "tmp").exists());
    }
}
