/*
 * Looks up the title of book BOOKID in the bibliophilia database, then mails a return request
 * naming that title to the TO address through the container's mail session, and answers a plain
 * OK. The database connection is closed before any mail work begins. Each exception along the way,
 * from a non-numeric BOOKID to a mail server that cannot be reached, becomes a ServletException,
 * so OK is written only after Transport.send has returned.
 */
package bibliophilia;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/** Sends the borrower (TO) an anonymous mail asking that the book (BOOKID) be returned. */
public class MailPostServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			InitialContext ic = new InitialContext();
			DataSource ds = (DataSource) ic.lookup("java:comp/env/jdbc/bibliophilia");
			Connection con = ds.getConnection();
			String title = null;
			try {
				PreparedStatement stmt = con.prepareStatement("select title from books where book_id=?");
				// parseInt throws NumberFormatException for a missing or non-numeric BOOKID, and
				// the finally below still closes the connection.
				stmt.setInt(1, Integer.parseInt(request.getParameter("BOOKID")));
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
					title = rs.getString(1);
				rs.close();
				stmt.close();
			} finally {
				con.close();
			}

			Session session = (Session) ic.lookup("java:comp/env/mail/Session");
			MimeMessage msg = new MimeMessage(session);
			// With no argument, the sender comes from the session's mail properties.
			msg.setFrom();
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(request.getParameter("TO")));
			msg.setSubject("書籍返却のお願い", "UTF-8");
			msg.setText("お借りになっている書籍『" + title + "』の返却をお願いします。\n\n"
					+ "-- Bibliophilia 中村研書籍管理システム\n", "UTF-8");
			msg.setHeader("Content-Transfer-Encoding", "8bit");
			Transport.send(msg);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println("OK");
	}
}
