import java.io.File;

import com.ibm.afp2pdf.AFP2Pdf;
import com.ibm.afp2pdf.AFP2PdfException;

/**
 * Turns one AFP file into a PDF of the same base name.
 * Usage: java -Djava.library.path=target -cp target/classes example/Convert.java file.afp [outDir]
 */
public class Convert {

	public static void main(String[] args) {

		File AFPFile = new File(args[0]);
		String AFPInPath = AFPFile.getAbsoluteFile().getParent();
		String PDFOutPath = args.length > 1 ? args[1] : ".";
		String PDFFileName = AFPFile.getName().replaceFirst("\\.[^.]*$", "") + ".pdf";

		try {
			AFP2Pdf myAFP = new AFP2Pdf(PDFOutPath, AFPInPath, AFPFile.getName());
			myAFP.A2PDocStart();
			System.out.println("Pages: " + myAFP.A2PGetPageCount());
			myAFP.A2PXFormDoc(PDFFileName);
			myAFP.A2PDocEnd();
			System.out.println("PDF written to " + new File(PDFOutPath, PDFFileName).getPath());
		} catch (AFP2PdfException ex) {
			System.out.println("AFP2PdfException " + ex.errNum + ": " + ex.errString);
			System.exit(1);
		}

	}

}
