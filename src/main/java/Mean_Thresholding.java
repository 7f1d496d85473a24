/*
 * Subtracts or thresholds away background in every slice of an 8- or 16-bit image, using a cutoff
 * taken from that slice's mean intensity. setup checks the ImageJ version, an open image and its
 * type, then shows a dialog seeded from stored preferences and keeps the weight and method in
 * fields. run reads those fields, so setup must run first.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Mean_Thresholding implements PlugInFilter {
    ImagePlus imp;
    /**
     * The cutoff and mean are overwritten for each slice, so after run they hold the last slice's
     * values.
     */
    int nslice = 0;
    String noisemethod;
    int cutoff = 0;
    boolean showlog;
    boolean changetitle;
    double meanweight = 0;
    double mean = 0;

    public int setup(String arg, ImagePlus plus) {
        IJ.register(Mean_Thresholding.class);
        if (IJ.versionLessThan("1.32c")) {
            IJ.showMessage("Error", "Please Update ImageJ.");
            return 0;
        }
        if (WindowManager.getIDList() == null) {
            IJ.error("No images are open.");
            return 0;
        } else {
            imp = WindowManager.getCurrentImage();
        }
        if (imp.getType()==ImagePlus.GRAY8||imp.getType()==ImagePlus.GRAY16) {
        } else {
            IJ.showMessage("Error", "Plugin requires 8- or 16-bit image");
            return 0;
        }
        // Stored index 0 or 1 picks the radio button preselected in the dialog.
        int thremethod = (int) Prefs.get("thremethodTS.int", 1);
        meanweight = Prefs.get("meanweight.double", 50);
        String[] methods = {"Thresholding", "Subtraction"};

        GenericDialog gd = new GenericDialog("Local thresholding");
        gd.addSlider("- Mean value weight (%)", 0, 100, meanweight);
        gd.addRadioButtonGroup("Thresholding method", methods, 2, 1, methods[thremethod]);
        gd.addCheckbox("Show log", false);
        gd.addCheckbox("Change title", false);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return DONE;
        }
        meanweight = gd.getNextNumber();
        noisemethod = gd.getNextRadioButton();
        // The choice is saved as an index so the next dialog opens with the same button selected.
        thremethod = "Thresholding".equals(noisemethod) ? 0 : 1;
        showlog = gd.getNextBoolean();
        changetitle = gd.getNextBoolean();
        Prefs.set("thremethodTS.int", thremethod);
        Prefs.set("meanweight.double", meanweight);
        return DOES_8G + DOES_16;
    }

    public void run(ImageProcessor ip) {
        // Every stack slice is processed through the stack, and the passed processor only supplies
        // the width and height.
        nslice = imp.getStackSize();
        int w = ip.getWidth();
        int h = ip.getHeight();
        int psize = w * h;
        ImageStack stack1 = imp.getStack();
        if (showlog) {
            IJ.log("Thresholding method;\t" + noisemethod + "\t" + "Mean weight;\t" + meanweight + "\t" + "%");
        }
        for (int z = 1; z <= nslice; z++) {
            ImageProcessor ip0 = stack1.getProcessor(z);
            IJ.showProgress(z, nslice);
            mean = 0.0;
            for (int i = 0; i < psize; i++) {
                mean += ip0.get(i);
            }
            mean = mean / psize;
            // scale the slice mean by the weight percentage
            double mw = 1 / (meanweight / 100);
            mean = mean / mw;
            mean = (double) Math.round(mean);
            cutoff = (int) mean;
            if ("Thresholding".equals(noisemethod)) {
                for (int i = 0; i < psize; i++) {
                    // Pixels equal to the cutoff are kept.
                    if (ip0.get(i) < cutoff) {
                        ip0.set(i, 0);
                    }

                }
            }
            if ("Subtraction".equals(noisemethod)) {
                for (int i = 0; i < psize; i++) {
                    // Every pixel is shifted down by the cutoff and clamped at zero, so pixel 50
                    // with cutoff 60 becomes 0.
                    int difference = ip0.get(i) - cutoff;
                    if (difference < 0) difference = 0;
                    ip0.set(i, difference);
                }
            }
            if (showlog) {
                IJ.log("Mean;\t" + cutoff + "\t" + ",slice;\t" + z);
            }
        }

        if (changetitle == true) {
            // The title shows the last slice's cutoff only.
            imp.setTitle(Integer.toString(cutoff));
        }
        imp.show();
    }
}
