/*
 * Turns a folder of PNG frames into animated WebP files by running the external cwebp and webpmux
 * binaries from the working directory. For each colour and alpha quality pair, every PNG is
 * converted into an output subfolder, and those WebP frames are then joined into one animation
 * under output/anim. A single pair can be given on the command line instead of the default grid.
 * The static quality indices are shared state that main sets before converting. At the end, an
 * HTML page lists every animation, ordered by file size.
 */
package com.belraren.webp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.comparator.SizeFileComparator;

public class generator {
    /**
     * Set by main only when the quality argument is a single C/A pair; the value is multiplied by
     * 10 to form the cwebp quality, so C7 gives 70.
     */
    static int colorIndex = 6*10;
    static int alphaIndex = 6*10;
    public static boolean convertToWebp(String inputPath, String outputPath) {
        return convertToWebp(inputPath, outputPath, 75, 100);
    }
    /**
     * Returns null when the folder is not a directory; a null exclude means only the extension is
     * checked.
     */
    public static File[] getImageFilesNotStartsWith(String inputFolder, String type, String exclude)
    {
        File folder = new File(inputFolder);
        if(!folder.isDirectory())
        {
            System.out.println("folder " + inputFolder + " not existed");
            return null;
        }
        File[] files = folder.listFiles(new ImageFormatFileFilter(type, exclude));
        return files;
    }
    /**
     * Returns false without running anything when the input is missing. It creates the output's
     * parent folders first so that cwebp can write there.
     */
    public static boolean convertToWebp(String inputPath, String outputPath, Integer color_quality, Integer alpha_quality) {
        if(!(new File(inputPath).exists()))
            return false;
        Path outputPath_ = Paths.get(outputPath);
        File folder = outputPath_.getParent().toFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return executeCWebp(inputPath, outputPath, color_quality, alpha_quality);
    }

    /**
     * The result is true once chmod and cwebp have both been started and waited for without an
     * exception; any exception thrown here is printed and gives false.
     */
    private static boolean executeCWebp(String inputPath, String outputPath, Integer color_quality, Integer alpha_quality) {
        boolean success = false;
        String cwebpPath = "./cwebp";
        try {
            String commandToGrantPermission = "chmod 755 " + cwebpPath;
            Process p1 = Runtime.getRuntime().exec(commandToGrantPermission);
            // Waiting makes sure the binary is executable before cwebp is launched.
            p1.waitFor();
            List<String> commandToExecute = new ArrayList<>(List.of(cwebpPath));
            // A quality of 0 is replaced by 75 for colour and 100 for alpha; main passes multiples
            // of 10 from 10 to 100, which go through unchanged.
            commandToExecute.addAll(List.of("-q", "" + ((color_quality == 0)?75:color_quality)));
            commandToExecute.add(inputPath);
            commandToExecute.addAll(List.of("-alpha_q", "" + ((alpha_quality == 0)?100:alpha_quality)));
            commandToExecute.addAll(List.of("-alpha_cleanup", inputPath));
            commandToExecute.addAll(List.of("-o", outputPath));
            // Each argument is passed whole, so paths with spaces reach cwebp unsplit.
            Process p2 = Runtime.getRuntime().exec(commandToExecute.toArray(new String[0]));
            // Waiting here means the .webp file exists before main lists the output folder to
            // build the animation.
            p2.waitFor();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Adds one -frame option per file in array order, each shown for the given duration at offset
     * 0,0. Exceptions are printed and not rethrown, so main goes on to the next animation.
     */
    public static void composeAnimatedWebp(File[] files, int duration, String outputPath) {
        System.out.print("Generating " + outputPath + " ....");
        String webpmuxPath = "./webpmux";
        try {
            Path outputPath_ = Paths.get(outputPath);
            File folder = outputPath_.getParent().toFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }

            String commandToGrantPermission = "chmod 755 " + webpmuxPath;
            Process p1 = Runtime.getRuntime().exec(commandToGrantPermission);
            p1.waitFor();
            List<String> command = new ArrayList<>(List.of(webpmuxPath));
            for(File f: files) {
                command.addAll(List.of("-frame", f.getAbsolutePath(), "+" + duration + "+0+0+1"));
            }
            command.addAll(List.of("-bgcolor", "255,255,255,255"));
            command.addAll(List.of("-o", outputPath));

            Process p2 = Runtime.getRuntime().exec(command.toArray(new String[0]));
            p2.waitFor();
            System.out.println("...Done");
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Arguments: input folder, frame duration, then either a range such as "3-8" (limits 1 to 10)
     * or a single pair such as "C7A9" or "A9C7".
     */
    public static void main(String[] args) {
        String inputPath = "/Users/demo/Downloads/FFmpeg/CARS_02/PNG";
        if(args != null && args.length>=1) {
            inputPath = args[0];
        }
        int duration = 100;
        if(args.length >= 2) {
            try {
                duration = Integer.parseInt(args[1]);
            } catch (Exception e) {
                System.out.println("invalid duration value");
                return;
            }
        }

        int qualityIndex_start = 3;
        int qualityIndex_end = 8;
        boolean isForSingle = false;
        if(args.length >= 3) {
            try {
                // "3-8" gives start 3 and end 8. The range is rejected when start is 0 or less,
                // start exceeds end, or end exceeds 10. A non-numeric part throws
                // NumberFormatException, which the catch below also handles.
                if(args[2].contains("-")) {
                    String[] x = args[2].split("-");
                    qualityIndex_start = Integer.parseInt(x[0]);
                    qualityIndex_end = Integer.parseInt(x[1]);
                    if(qualityIndex_start <= 0 || qualityIndex_start > qualityIndex_end || qualityIndex_end > 10) {
                        throw new Exception("quality index out of range");
                    }
               }
                else if(args[2].matches("[Cc]([1-9]|10)[Aa]([1-9]|10)") || args[2].matches("[Aa]([1-9]|10)[Cc]([1-9]|10)")) {
                    System.out.println("Generate single animation...");
                    isForSingle = true;
                    String input = args[2].toUpperCase();
                    int indexA = input.indexOf("A");
                    int indexC = input.indexOf("C");
                    if(indexA < indexC) {
                        alphaIndex = Integer.parseInt(args[2].substring(indexA+1, indexC));
                        colorIndex = Integer.parseInt(args[2].substring(indexC+1, args[2].length()));
                    } else {
                        colorIndex = Integer.parseInt(args[2].substring(indexC+1, indexA));
                        alphaIndex = Integer.parseInt(args[2].substring(indexA+1, args[2].length()));
                    }

                } else {
                    System.out.println("Invalid quality parameter");
                    throw new Exception("Invalid quality parameter");
                }
            } catch (Exception e) {
                // Every parse failure ends the program here; only the unmatched-pattern branch
                // prints a message first.
                return;
            }
        }

        File folder = new File(inputPath);
        if (!folder.exists()) {
            System.out.println("Input folder not existed....");
            return;
        }

        // Skips PNGs whose names start with "Anim". Sorting by path makes the frame order follow
        // file names, so "f10" comes before "f2".
        File[] inputFiles = getImageFilesNotStartsWith(inputPath, "png", "Anim");
        Arrays.sort(inputFiles);

        if(isForSingle) {
            for (File png : inputFiles) {
                try {
                    // "a b.png" becomes "<parent>/output/a b.webp". A name without a dot throws
                    // here, and only that file is skipped.
                    String outputPath = (png.getParent() + "/output/" + png.getName().substring(0, png.getName().lastIndexOf(".")) + ".webp");
                    // A "C7A9" argument converts with colour 70 and alpha 90.
                    convertToWebp(png.getAbsolutePath(), outputPath, colorIndex*10, alphaIndex*10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // listFiles does not recurse, so finished animations in output/anim are never picked
            // up as frames.
            File[] webpFiles = getImageFilesNotStartsWith(inputPath + "/output", "webp", "Amin");
            Arrays.sort(webpFiles);
            // For example, C7A9 with duration 100 gives Anim_C70_A90_D100.webp.
            String outputPath = (inputPath + "/output/anim/Anim_C" + colorIndex * 10 + "_A" + alphaIndex * 10 + "_D" + duration + ".webp");
            composeAnimatedWebp(webpFiles, duration, outputPath);
        }
        else {
            // With the default range 3 to 8, this builds 6 × 6 = 36 animations. Each pass
            // overwrites the same output/<name>.webp frames, so the animation must be composed
            // before the next pass starts.
            for(int i = qualityIndex_start; i <= qualityIndex_end; i++) {
                for(int j = qualityIndex_start; j <= qualityIndex_end; j++) {
                    for(File png : inputFiles) {
                        try {
                            String outputPath = (png.getParent() + "/output/" + png.getName().substring(0, png.getName().lastIndexOf(".")) + ".webp");
                            convertToWebp(png.getAbsolutePath(), outputPath, i*10, j*10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    File[] webpFiles = getImageFilesNotStartsWith(inputPath + "/output", "webp", "Amin");
                    Arrays.sort(webpFiles);
                    String outputPath = (inputPath + "/output/anim/Anim_C" + i*10 + "_A" + j*10 + "_D" + duration + ".webp");
                    composeAnimatedWebp(webpFiles, duration, outputPath);
                }
            }
        }

        // A null prefix lists every .webp in anim. They are sorted by ascending file size, so the
        // smallest animation appears first.
        File[] animationFiles = getImageFilesNotStartsWith(inputPath + "/output/anim" , "webp", null);
        Arrays.sort(animationFiles, SizeFileComparator.SIZE_COMPARATOR);

        File result = new File(inputPath + "/output/anim/result.html");
        try {
            // Any existing result.html is overwritten. The page holds one table row, with one cell
            // per animation showing its name, size in bytes and the image, referenced relative to
            // the anim folder.
            FileOutputStream out = new FileOutputStream(result);
            PrintWriter w = new PrintWriter(out);
            w.write("<html><body bgcolor=\"#000000\"><table><tr style=\"color:white\">");
            for(File webp: animationFiles) {
                w.write("<td>"+webp.getName() + " " + webp.length() + "<img src=\"./"+webp.getName()+"\"/></td>");
            }
            w.write("</tr></table></body>");
            w.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
