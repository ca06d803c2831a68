/*
 * Unlike the Oracle JDBC driver, it accepts only jdbc:oracle-h2: URLs and runs every statement on
 * H2 in Oracle mode. Any other place where H2 and Oracle answer differently passes through
 * unchanged.
 */
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the Oracle server, which this machine lacks: a JDBC driver for URLs
 * jdbc:oracle-h2:&lt;H2 database&gt; that hands the SQL on to H2 in Oracle mode, and gives
 * Oracle's answer only where H2 answers otherwise:
 * - PreparedStatement.executeQuery() on an INSERT returns an empty result set;
 * - the column of "select seq_x.nextval from dual" is named NEXTVAL.
 * The tables and sequences are in stubs/schema.sql.
 */
public class OracleH2Driver implements Driver{

	static final String PREFIJO = "jdbc:oracle-h2:";

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleH2Driver());
		}
		catch( SQLException e )
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if( !acceptsURL(url) )
		{
			return null;
		}
		Connection conexion = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIJO.length()) + ";MODE=Oracle", info);
		return (Connection) envolver(Connection.class, conexion);
	}

	static Object envolver(Class<?> tipo, Object objeto)
	{
		InvocationHandler manejador = (proxy, metodo, args) -> {
			if( args != null && args[0] instanceof String )
			{
				args[0] = ((String) args[0]).replaceAll("(?i)\\.nextval\\s+from\\s+dual", ".nextval as nextval from dual");
			}
			if( objeto instanceof PreparedStatement && metodo.getName().equals("executeQuery") && args == null )
			{
				PreparedStatement sentencia = (PreparedStatement) objeto;
				return sentencia.execute() ? sentencia.getResultSet() : new SimpleResultSet();
			}
			try
			{
				Object resultado = metodo.invoke(objeto, args);
				return resultado instanceof Statement ? envolver(metodo.getReturnType(), resultado) : resultado;
			}
			catch( InvocationTargetException e )
			{
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(OracleH2Driver.class.getClassLoader(), new Class<?>[] { tipo }, manejador);
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIJO);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger()
	{
		return Logger.getLogger("stubs");
	}
}
