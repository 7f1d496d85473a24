/*
 * Tests a "Mean Thresholding" plug-in by running it through ImageJ in batch mode on tiny 3-pixel
 * images, then checking pixels, title and printed log. The stack helper builds and shows 8-bit
 * stacks. The run helper passes macro options and captures System.out, so tests can read what the
 * plug-in printed. Cancelling is driven from a second thread that presses the dialog's Cancel
 * button.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.gui.GenericDialog;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ShortProcessor;
import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class MeanThresholdingTest {

    @BeforeClass
    public static void startImageJ() {
        // ImageJ finds the plug-in itself when it first builds its menus.
        System.setProperty("plugins.dir", "./target/classes");
        Interpreter.batchMode = true;
    }

    /**
     * Every slice must hold exactly 3 pixels, because each processor is 3 by 1 to match the stack
     * size.
     */
    static ImagePlus stack(byte[]... slices) {
        ImageStack stack = new ImageStack(3, 1);
        for (byte[] pixels : slices) {
            stack.addSlice(new ByteProcessor(3, 1, pixels));
        }
        ImagePlus imp = new ImagePlus("stack", stack);
        // Showing registers the image as open; the refusal test later clears it with "Close All".
        imp.show();
        return imp;
    }

    // Runs the plug-in as a macro does and returns what ImageJ printed: with no ImageJ
    // window, its messages and log go to System.out.
    static String run(ImagePlus imp, String options) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            IJ.run(imp, "Mean Thresholding", options);
        } catch (RuntimeException e) {
            // A cancelled dialog arrives as a RuntimeException with this message; any other
            // exception fails the test here.
            assertEquals(Macro.MACRO_CANCELED, e.getMessage());
        } finally {
            // Restored in finally so later output reaches the real stream even after a cancel or
            // failure.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void thresholdingCutsEachSliceAtItsOwnWeightedMean() {
        // means 20 and 100, cut-offs 10 and 50; the slices are the frames of a time series
        ImagePlus imp = stack(new byte[] {4, 10, 46}, new byte[] {(byte) 200, 40, 60});
        // One channel, one z-slice and two frames.
        imp.setDimensions(1, 1, 2);
        run(imp, "-=50 thresholding=Thresholding change");
        // 4 lies below the cut-off 10 and becomes 0, while 10 itself is kept, so a pixel equal to
        // the cut-off survives.
        assertArrayEquals(new byte[] {0, 10, 46}, (byte[]) imp.getStack().getPixels(1));
        // Only 40 falls under the cut-off 50.
        assertArrayEquals(new byte[] {(byte) 200, 0, 60}, (byte[]) imp.getStack().getPixels(2));
        assertEquals("50", imp.getTitle());
    }

    @Test
    public void subtractionClampsAtZero() {
        // mean 1400, cut-off 700
        ImagePlus imp = new ImagePlus("16-bit", new ShortProcessor(3, 1, new short[] {1000, 3000, 200}, null));
        imp.show();
        run(imp, "-=50 thresholding=Subtraction");
        // 1000-700=300 and 3000-700=2300, while 200-700 would go negative and stops at 0.
        assertArrayEquals(new short[] {300, 2300, 0}, (short[]) imp.getProcessor().getPixels());
        // Without the change option the title stays as it was.
        assertEquals("16-bit", imp.getTitle());
    }

    @Test
    public void cancelLeavesTheImage() {
        ImagePlus imp = stack(new byte[] {4, 10, 46});
        new Thread(() -> {
            GenericDialog gd;
            // Polls every 50 ms until the dialog exists and is visible, since the click must land
            // on a showing dialog.
            while ((gd = GenericDialog.getInstance()) == null || !gd.isShowing()) {
                IJ.wait(50);
            }
            // The button at index 1 is taken as Cancel.
            Button cancel = gd.getButtons()[1];
            cancel.dispatchEvent(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, "Cancel"));
        }).start();
        // Null options make the plug-in show its dialog instead of reading macro values.
        run(imp, null);
        assertArrayEquals(new byte[] {4, 10, 46}, (byte[]) imp.getStack().getPixels(1));
    }

    @Test
    public void logShowsMethodAndEachSlicesMean() {
        ImagePlus imp = stack(new byte[] {4, 10, 46}, new byte[] {(byte) 200, 40, 60});
        // The logged Mean is the weighted value: 50% of 20 gives 10, and 50% of 100 gives 50.
        assertEquals("Thresholding method;\tSubtraction\tMean weight;\t50.0\t%\n"
                + "Mean;\t10\t,slice;\t1\nMean;\t50\t,slice;\t2\n",
                run(imp, "-=50 thresholding=Subtraction show"));
    }

    @Test
    public void nextRunKeepsTheWeightAndMethod() {
        run(stack(new byte[] {4, 10, 46}), "-=30 thresholding=Thresholding");
        // Only show is given, so weight 30 and Thresholding must carry over from the previous run.
        assertTrue(run(stack(new byte[] {4, 10, 46}), "show")
                .startsWith("Thresholding method;\tThresholding\tMean weight;\t30.0\t%"));
    }

    @Test
    public void refusesOtherTypesAndNoImage() {
        ImagePlus rgb = new ImagePlus("rgb", new ColorProcessor(1, 1, new int[] {0x102030}));
        rgb.show();
        assertTrue(run(rgb, "-=50").startsWith("Plugin requires 8- or 16-bit image"));
        // The RGB pixel is unchanged after the refusal.
        assertEquals(0x102030, rgb.getProcessor().get(0));
        IJ.run("Close All");
        assertTrue(run(null, "-=50").startsWith("No images are open."));
    }
}
