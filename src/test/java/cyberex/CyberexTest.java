/*
 * Each test gets a fresh temporary folder holding an H2 database, reached through the
 * jdbc:oracle-h2: driver, and a cyberex.properties that points both bases at that one database and
 * mail at GreenMail's SMTP port. The first two tests run cyberex.Cyberex in a child JVM started in
 * that folder, then check its output, the table states from estados() and the mail GreenMail
 * caught. The third test calls Cyberex.liberaRecursos directly.
 */
package cyberex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConexionBD.ConexionBD_2;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Cyberex against the Oracle stand-in (stubs/), laid with stubs/schema.sql and the rows of
 * stubs/ejemplo.sql, and against GreenMail.
 */
class CyberexTest {

	/** estados() of the rows of stubs/ejemplo.sql before any release. */
	static final String SIN_CAMBIOS = "Asignada,Asignada,Asignada|Asignada,Asignada,Asignada|1,2,3|reserved,reserved,reserved|" +
		"Activo,Activo,Activo,Activo|Activo,Activo,Activo||";

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path carpeta;

	String[] datos;

	@BeforeEach
	void preparaBase() throws Exception
	{
		// The database file lies in the test's own folder, so no state carries over between tests;
		// user sa has an empty password.
		datos = new String[] { "jdbc:oracle-h2:" + carpeta.resolve("base"), "sa", "" };
		Files.writeString(carpeta.resolve("cyberex.properties"),
			"comercial.url=" + datos[0] + "\ncomercial.usuario=sa\ncomercial.password=\n" +
			"infraestructura.url=" + datos[0] + "\ninfraestructura.usuario=sa\ninfraestructura.password=\n" +
			"mail.smtp.host=127.0.0.1\nmail.smtp.port=" + greenMail.getSmtp().getPort() + "\nmail.from=cyberex@correo.example\n");
		// The schema must run before the sample rows that fill its tables.
		consulta("runscript from 'stubs/schema.sql'");
		consulta("runscript from 'stubs/ejemplo.sql'");
	}

	@Test
	void liberaLosServiciosVencidosYEnviaElReporte() throws Exception
	{
		String salida = ejecutar("TTCO");

		assertTrue(salida.contains("Numero de Servicios a liberar:2"), salida);
		// Compared with SIN_CAMBIOS, services and request details 1 and 2 move to AsignadoTarea,
		// their port link becomes null and those ports become "not connect", characteristics 1 and
		// 3 and IPs 1 and 2 become Eliminado, and history rows appear; service 3 stays as it was.
		assertEquals("AsignadoTarea,AsignadoTarea,Asignada|AsignadoTarea,AsignadoTarea,Asignada|null,null,3|not connect,not connect,reserved|" +
			"Eliminado,Activo,Eliminado,Activo|Eliminado,Eliminado,Activo|1:1,2:2|4:1,5:2", estados());

		MimeMessage[] recibidos = greenMail.getReceivedMessages();
		// One copy for each of the two To addresses and the Cc address.
		assertEquals(3, recibidos.length);
		// The three copies are one message, so the first one stands for all.
		String cuerpo = GreenMailUtil.getBody(recibidos[0]);
		assertEquals("Reporte de Liberacion de Recursos", recibidos[0].getSubject());
		assertEquals("usuario.uno@correo.example, usuario.dos@correo.example", recibidos[0].getHeader("To", ","));
		assertEquals("avisos@correo.example", recibidos[0].getHeader("Cc", ","));
		assertTrue(cuerpo.contains("Empresa Uno") && cuerpo.indexOf("Login: cliente.uno") < cuerpo.indexOf("Login: cliente.dos"), cuerpo);
	}

	@Test
	void terminaSinLiberarNiEnviarMail() throws Exception
	{
		// Each call starts its own JVM: the first with no prefix, the second with an unknown
		// prefix, and the third with a prefix that has nothing to release.
		assertTrue(ejecutar().contains("Por favor ingrese Prefijo de la Empresa como primer parametro"));
		assertTrue(ejecutar("XX").contains("Prefijo de Empresa:XX no existe en InfoEmpresaGrupo"));
		assertTrue(ejecutar("MD").contains("Sin servicios para liberar recursos"));

		assertEquals(SIN_CAMBIOS, estados());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void liberaRecursosRevierteAmbasBasesSiFallaInfraestructura() throws Exception
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id_servicio", "1");
		params.put("id_detalle_solicitud", "1");
		// A non-numeric port id makes the Infraestructura step fail; SIN_CAMBIOS afterwards shows
		// that no change was kept in either base.
		params.put("id_interface_elemento", "abc");
		ArrayList<String> notificacionCorreo = new ArrayList<String>();

		try( Connection conComercial = ConexionBD_2.obtenerConexionBaseOracle(datos);
		     Connection conInfraestructura = ConexionBD_2.obtenerConexionBaseOracle(datos) )
		{
			Cyberex.liberaRecursos(conComercial, conInfraestructura, params, notificacionCorreo);
		}

		assertTrue(notificacionCorreo.get(notificacionCorreo.size() - 1).contains("ABC"), notificacionCorreo.toString());
		assertEquals(SIN_CAMBIOS, estados());
	}

	/** Runs cyberex.Cyberex in its own JVM, started in the folder of the test's settings. */
	String ejecutar(String... args) throws Exception
	{
		// Uses the same java binary and classpath as the test JVM, so the child finds the main
		// classes and the oracle-h2 driver.
		List<String> comando = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "cyberex.Cyberex"));
		comando.addAll(List.of(args));
		// Running in carpeta lets new FileReader("cyberex.properties") find this test's settings;
		// stderr is merged so stack traces land in the returned text.
		Process proceso = new ProcessBuilder(comando).directory(carpeta.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String salida = new String(proceso.getInputStream().readAllBytes());
		proceso.waitFor();
		return salida;
	}

	/**
	 * States that a release changes, a table each: services, request details, ports of the services,
	 * ports, characteristics, IPs, then the release's history rows of services and of requests.
	 */
	String estados() throws Exception
	{
		// An empty table gives an empty field, which is why SIN_CAMBIOS ends in "||" for the two
		// history queries.
		return String.join("|", consulta("select estado from info_servicio order by id_servicio"),
			consulta("select estado from info_detalle_solicitud order by id_detalle_solicitud"),
			consulta("select interface_elemento_id from info_servicio_tecnico order by servicio_id"),
			consulta("select estado from info_interface_elemento order by id_interface_elemento"),
			consulta("select estado from info_servicio_prod_caract order by id_servicio_prod_caract"),
			consulta("select estado from info_ip order by id_ip"),
			consulta("select id_servicio_historial || ':' || servicio_id from info_servicio_historial order by 1"),
			consulta("select id_solicitud_historial || ':' || detalle_solicitud_id from info_detalle_sol_hist where estado = 'AsignadoTarea' order by 1"));
	}

	/** Runs sql; a query gives its first column, the rows joined by commas. */
	String consulta(String sql) throws Exception
	{
		try( Connection con = ConexionBD_2.obtenerConexionBaseOracle(datos); Statement stmt = con.createStatement() )
		{
			ArrayList<String> filas = new ArrayList<String>();
			// execute returns false for statements without a result set, such as updates, which
			// then give an empty string.
			if( stmt.execute(sql) )
			{
				ResultSet rset = stmt.getResultSet();
				while( rset.next() )
				{
					// A SQL NULL becomes the text null in the join, as in "null,null,3".
					filas.add(rset.getString(1));
				}
			}
			return String.join(",", filas);
		}
	}
}
