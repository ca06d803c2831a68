/*
 * Reads the url, user and password of the Comercial or Infraestructura base from
 * cyberex.properties in the working directory, reading the file again on every call.
 * obtenerConexionBaseOracle then opens a JDBC connection from that three-item array.
 */
package ConexionBD;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Clase para la conexion a las bases Oracle Comercial e Infraestructura, con los datos de
 * cyberex.properties en la carpeta desde la que se inicia el programa.
 */
public class ConexionBD_2{

	/**
	 * @return url, usuario y password de la base Comercial
	 */
	static public String[] obtenerDatosConexionComercial() throws IOException
	{
		return obtenerDatosConexion("comercial");
	}

	/**
	 * @return url, usuario y password de la base Infraestructura
	 */
	static public String[] obtenerDatosConexionInfraestructura() throws IOException
	{
		return obtenerDatosConexion("infraestructura");
	}

	/**
	 * @param datos url, usuario y password de la base
	 */
	static public Connection obtenerConexionBaseOracle(String[] datos) throws SQLException
	{
		// Needs at least three items; the caller owns the returned connection and must close it.
		return DriverManager.getConnection(datos[0], datos[1], datos[2]);
	}

	static private String[] obtenerDatosConexion(String base) throws IOException
	{
		Properties config = new Properties();
		try( FileReader archivo = new FileReader("cyberex.properties") )
		{
			config.load(archivo);
		}
		// A missing key gives a null item, e.g. no comercial.password line leaves the third item
		// null.
		return new String[] { config.getProperty(base + ".url"),
		                      config.getProperty(base + ".usuario"),
		                      config.getProperty(base + ".password") };
	}
}
