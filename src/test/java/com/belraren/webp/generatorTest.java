/*
 * JUnit tests that run the generator's command-line entry point and helpers on real PNG frames in
 * a temporary folder, then check the files it leaves behind. The helpers png and frames build the
 * input, animationFrames walks the RIFF chunks of an output WebP, and mainOutput captures what
 * main prints. Each test reads output/anim/result.html or counts ANMF chunks to judge the result.
 * The tests rely on the cwebp and webpmux tools sitting in the working folder.
 */
package com.belraren.webp;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs with the project root as working folder, where ./cwebp and ./webpmux must be. */
public class generatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a small PNG whose left half is see-through, shifted by n. */
    static File png(File folder, String name, int n) throws Exception {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 24; x++)
            for (int y = 0; y < 24; y++)
                image.setRGB(x, y, ((x + n * 4) % 24 < 12 ? 0x40 : 0xFF) << 24 | x * 10 << 16 | y * 10 << 8 | n * 70);
        File file = new File(folder, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Writes frame0.png to frame(count-1).png, with frame i shifted by i, and returns the same
     * folder so the call can be chained.
     */
    static File frames(File folder, int count) throws Exception {
        for (int i = 0; i < count; i++)
            png(folder, "frame" + i + ".png", i);
        return folder;
    }

    /** Counts the ANMF chunks of a RIFF/WEBP file, or fails when it is not one. */
    static int animationFrames(File webp) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(webp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4));
        assertEquals("WEBP", new String(b.array(), 8, 4));
        int count = 0;
        // Chunks start after the 12-byte RIFF header. Each has a 4-byte id and a 4-byte
        // little-endian size, and its payload is padded to an even length: size 5 steps (5+1)&~1 =
        // 6 plus 8, so 14 bytes. The loop stops once fewer than 8 bytes remain for a header.
        for (int at = 12; at + 8 <= b.limit(); at += 8 + ((b.getInt(at + 4) + 1) & ~1))
            if (new String(b.array(), at, 4).equals("ANMF"))
                count++;
        return count;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    static String mainOutput(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main's printing goes to the buffer; autoflush makes the text appear before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            generator.main(args);
        } finally {
            // Restoring in finally keeps System.out correct for later tests even when main throws.
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void singlePairMakesOneAnimationOfAllFrames() throws Exception {
        File folder = frames(tmp.getRoot(), 3);
        generator.main(new String[] {folder.getAbsolutePath(), "50", "C7A10"});

        // One plain WebP per frame is expected directly in output.
        assertEquals(3, new File(folder, "output").listFiles((d, n) -> n.endsWith(".webp")).length);
        // The name shows that C7 and A10 become 70 and 100, and that D carries the duration.
        File anim = new File(folder, "output/anim/Anim_C70_A100_D50.webp");
        assertEquals(3, animationFrames(anim));
        assertTrue(read(new File(folder, "output/anim/result.html")).contains("Anim_C70_A100_D50.webp"));
        // The test also checks that neither tool is writable by others.
        for (String tool : new String[] {"cwebp", "webpmux"})
            assertFalse(tool, Files.getPosixFilePermissions(Paths.get(tool)).contains(PosixFilePermission.OTHERS_WRITE));

        // A relative folder with a space in its name, as typed in a shell.
        File spaced = frames(tmp.newFolder("my frames"), 2);
        // The path is made relative to the working folder, so main must resolve it and cope with
        // the space.
        generator.main(new String[] {Paths.get("").toAbsolutePath().relativize(spaced.toPath()).toString(), "50", "C7A10"});
        assertEquals(2, animationFrames(new File(spaced, "output/anim/Anim_C70_A100_D50.webp")));
    }

    @Test
    public void rangeMakesEveryPairListedSmallestFirst() throws Exception {
        File folder = frames(tmp.getRoot(), 2);
        png(folder, "Anim_earlier.png", 5);
        // The range 9-10 is expected to cover both values for C and for A, giving the four pairs
        // below.
        generator.main(new String[] {folder.getAbsolutePath(), "100", "9-10"});

        String[] names = new File(folder, "output").list();
        Arrays.sort(names);
        // Anim_earlier.png is not converted, because names with the Anim prefix are skipped.
        assertArrayEquals(new String[] {"anim", "frame0.webp", "frame1.webp"}, names);
        String html = read(new File(folder, "output/anim/result.html"));
        for (String pair : new String[] {"C90_A90", "C90_A100", "C100_A90", "C100_A100"}) {
            File anim = new File(folder, "output/anim/Anim_" + pair + "_D100.webp");
            assertEquals(2, animationFrames(anim));
            assertTrue(pair, html.contains(anim.getName() + " " + anim.length()));
        }
        // By name C100 would come first; by size the C90 pairs do.
        String[] cells = html.split("<td>");
        assertTrue(html, cells[1].startsWith("Anim_C90_"));
        for (int i = 2; i < cells.length; i++)
            assertTrue(html, Long.parseLong(cells[i - 1].split("[ <]")[1]) <= Long.parseLong(cells[i].split("[ <]")[1]));
    }

    @Test
    public void badArgumentsEndWithoutOutput() throws Exception {
        File folder = frames(tmp.newFolder("frames"), 1);
        String path = folder.getAbsolutePath();
        // Each call below is given bad input: a non-numeric duration, an unknown quality letter, a
        // reversed range and a range starting at 0. None of them may create output.
        assertTrue(mainOutput(path, "fast").contains("invalid duration value"));
        assertTrue(mainOutput(path, "100", "X5").contains("Invalid quality parameter"));
        mainOutput(path, "100", "5-2");
        mainOutput(path, "100", "0-3");
        assertFalse(new File(folder, "output").exists());

        File missing = new File(tmp.getRoot(), "missing");
        assertTrue(mainOutput(missing.getAbsolutePath(), "100", "C7A10").contains("Input folder not existed...."));
        // main must not create a folder that is missing.
        assertFalse(missing.exists());
    }

    @Test
    public void convertToWebpMakesTheFolderAndRefusesAMissingInput() throws Exception {
        File in = png(tmp.getRoot(), "one.png", 1);
        File out = new File(tmp.getRoot(), "new/deeper/one.webp");
        // The parent folders new/deeper do not exist yet; a true result requires them to be made.
        assertTrue(generator.convertToWebp(in.getAbsolutePath(), out.getAbsolutePath()));
        assertEquals("WEBP", new String(Files.readAllBytes(out.toPath()), 8, 4));

        assertFalse(generator.convertToWebp(new File(tmp.getRoot(), "none.png").getAbsolutePath(), out.getAbsolutePath()));
    }

    @Test
    public void framesMatchLowerCasedExtensionAndSkipThePrefixCaseSensitively() throws Exception {
        for (String name : new String[] {"A.PNG", "b.png", "Anim1.png", "anim2.png", "c.jpg"})
            new File(tmp.getRoot(), name).createNewFile();
        // The extension is matched after lower-casing, so A.PNG counts, and c.jpg does not. The
        // prefix match is case-sensitive, so Anim1 is skipped but anim2 is kept.
        String[] names = Arrays.stream(generator.getImageFilesNotStartsWith(tmp.getRoot().getPath(), "png", "Anim"))
                .map(File::getName).sorted().toArray(String[]::new);
        assertArrayEquals(new String[] {"A.PNG", "anim2.png", "b.png"}, names);
        // The filter alone does not skip the prefix, and it does not lower-case the format it is
        // given, so PNG rejects A.PNG.
        assertTrue(new ImageFormatFileFilter("png").accept(new File("Anim1.png")));
        assertFalse(new ImageFormatFileFilter("PNG").accept(new File("A.PNG")));

        // A folder that does not exist gives null rather than an empty array.
        assertNull(generator.getImageFilesNotStartsWith(new File(tmp.getRoot(), "none").getPath(), "png", "Anim"));
    }
}
