/*
 * Builds one plain-text UTF-8 message on a Jakarta Mail session made from every key of
 * cyberex.properties, so mail.smtp.host, mail.smtp.port and mail.from steer the sending. Callers
 * set subject, body and recipients in any order, then call send() once.
 */
package EnviarMail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Clase para el envio de un mail de texto por el servidor SMTP de cyberex.properties
 * (mail.smtp.host, mail.smtp.port) con el remitente mail.from.
 */
public class EnviarMail_2{

	private MimeMessage mensaje;

	public EnviarMail_2() throws IOException
	{
		Properties config = new Properties();
		try( FileReader archivo = new FileReader("cyberex.properties") )
		{
			config.load(archivo);
		}
		mensaje = new MimeMessage(Session.getInstance(config));
	}

	public void setSubject(String asunto) throws MessagingException
	{
		mensaje.setSubject(asunto, "UTF-8");
	}

	/**
	 * El cuerpo nombra la empresa y luego lleva las lineas en orden.
	 */
	public void setContenido(ArrayList<String> lineas, String nombreEmpresa) throws MessagingException
	{
		// With lineas ["a","b"] and nombreEmpresa "X" the body is "Empresa: X\n\na\nb\n"; a second
		// call replaces the body.
		mensaje.setText("Empresa: " + nombreEmpresa + "\n\n" + String.join("\n", lineas) + "\n", "UTF-8");
	}

	public void addTo(String direccion) throws MessagingException
	{
		mensaje.addRecipient(Message.RecipientType.TO, new InternetAddress(direccion));
	}

	public void addCc(String direccion) throws MessagingException
	{
		mensaje.addRecipient(Message.RecipientType.CC, new InternetAddress(direccion));
	}

	public void send() throws MessagingException
	{
		// setFrom() with no argument takes the sender from the session's mail.from property.
		mensaje.setFrom();
		Transport.send(mensaje);
	}
}
