/*
 * Draws the code parameter as a 300×120 EAN-13 barcode with ZXing and answers it as a PNG; a
 * missing, wrongly sized or refused code gets a 400 instead.
 */
package bibliophilia;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

/** Answers a PNG picture of the EAN-13 barcode of the parameter code. */
public class BarcodeServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String code = request.getParameter("code");
		BitMatrix matrix;
		try {
			// Checked here so that a 12-digit code such as 978477413535 also gets the 400.
			if (code == null || code.length() != 13)
				throw new IllegalArgumentException("not 13 digits");
			// The writer throws IllegalArgumentException on non-digits or on a wrong check digit,
			// such as 9784774135350.
			matrix = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 300, 120);
		} catch (IllegalArgumentException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "not an EAN-13 code: " + code);
			return;
		}
		response.setContentType("image/png");
		MatrixToImageWriter.writeToStream(matrix, "png", response.getOutputStream());
	}
}
