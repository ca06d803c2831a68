/*
 * Frees the resources of services for one company, chosen by prefix, whose planning request has
 * stayed 'Asignada' for at least seven days with a reserved port, working across two Oracle
 * databases, and mails a report. main opens both connections, resolves the prefix to a company
 * code and name, runs the selection query and hands each distinct request detail to liberaRecursos
 * as a map of column values. liberaRecursos turns off auto-commit on both connections, queues
 * status updates and history inserts, runs them, then commits or rolls back both. Both methods
 * append lines to the shared notificacionCorreo list, which becomes the mail body.
 */
package cyberex;

import ConexionBD.ConexionBD_2;

import EnviarMail.EnviarMail_2;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Clase para la liberacion de recursos de los servicios cuya solicitud de planificacion
 * sigue Asignada desde hace 7 dias o mas.
 */
public class Cyberex{

    /**
     * Metodo Principal.
     *
     * @param args prefijo de la empresa como primer parametro
     * @throws Exception
     */
    
    public static void main(String[] args) throws Exception {
    	
		// Counts the distinct request details handed to liberaRecursos, whether or not they
		// succeeded; a value above zero is what triggers the mail.
		int   numServicios = 0;
        String           sql = null;
		PreparedStatement  stmt = null;
		ResultSet         rset = null;
		// Collects report lines in processing order from main and from liberaRecursos, separator
		// lines included; the whole list is passed to setContenido.
		ArrayList<String> notificacionCorreo = new ArrayList<String>();
		EnviarMail_2 mail = new EnviarMail_2();

		System.out.println("Conectandose a la base Comercial...\n");
		// Both connections are opened before the arguments are checked, so even a run with a
		// missing prefix needs both databases to be reachable.
		Connection conComercial = ConexionBD_2.obtenerConexionBaseOracle(ConexionBD_2.obtenerDatosConexionComercial());
		System.out.println("Conexion exitosa...\n");
		System.out.println("Conectandose a la base Infraestructura...\n");
		Connection conInfraestructura = ConexionBD_2.obtenerConexionBaseOracle(ConexionBD_2.obtenerDatosConexionInfraestructura());
		System.out.println("Conexion exitosa...\n");
		
		// With no argument the prefix is null, and the next check exits with status 0, the same
		// status as a normal run.
		String prefijoEmpresa = args.length > 0 ? args[0] : null;

	    if( prefijoEmpresa == null || prefijoEmpresa.isEmpty() )
	    {
	    	System.out.println("Por favor ingrese Prefijo de la Empresa como primer parametro");
			System.exit(0);
	    }
	    
	    String codEmpresa = null, nombreEmpresa = null;
	    String selectEmpresaGrupo = 
	    		"select eg.cod_empresa,eg.nombre_empresa from info_empresa_grupo eg where eg.prefijo = ?";
		stmt = conComercial.prepareStatement(selectEmpresaGrupo);
		stmt.setString(1, prefijoEmpresa);
		rset = stmt.executeQuery();
		
		// If several rows match the prefix, the last row read wins; if none match, codEmpresa
		// stays null and the run stops below.
		while( rset.next() )
		{
			codEmpresa    = rset.getString("cod_empresa");
			nombreEmpresa = rset.getString("nombre_empresa");
		}
		rset.close();
		stmt.close();
		
		if( codEmpresa == null )
		{
			System.out.println("Prefijo de Empresa:"+prefijoEmpresa+" no existe en InfoEmpresaGrupo");
			System.exit(0);
		}

		try
		{
			// Selects services whose planning request is 'Asignada' in the service, the request
			// detail and a history row, whose port is 'reserved', and whose history row was
			// created at least 7 days ago (sysdate - 7 counts in days). A service with several
			// qualifying history rows comes back once per row and is processed once.
			sql = 
					"select " 
					+ " p.login, "
					+ " s.id_servicio, "
					+ " ds.id_detalle_solicitud, "
					+ " pl.descripcion_plan as servicio, "
					+ " s.estado as estado_servicio, "
					+ " dsh.fe_creacion as fe_reservo, "
					+ " e.nombre_elemento, "
					+ " i.id_interface_elemento, "
					+ " i.nombre_interface_elemento "
					+" from "
					+ " info_persona_empresa_rol iper, "
					+ " info_empresa_rol ier, "
					+ " info_punto p, "
					+ " info_servicio s, "
					+ " info_servicio_tecnico st, "
					+ " info_detalle_solicitud ds, "
					+ " info_detalle_sol_hist dsh, "
					+ " admi_tipo_solicitud ts, "
					+ " info_plan_cab pl, "
					+ " info_elemento e, "
					+ " info_interface_elemento i "
					+" where "
					+ " iper.id_persona_rol = p.persona_empresa_rol_id "
					+ " and  iper.empresa_rol_id = ier.id_empresa_rol "
					+ " and  ier.empresa_cod = ? "
					+ " and  p.id_punto = s.punto_id "
					+ " and  s.id_servicio = st.servicio_id "
					+ " and  ds.servicio_id = s.id_servicio"
					+ " and  dsh.detalle_solicitud_id = ds.id_detalle_solicitud"
					+ " and  ds.tipo_solicitud_id = ts.id_tipo_solicitud "
					+ " and  pl.id_plan = s.plan_id "
					+ " and  e.id_elemento = st.elemento_id"
					+ " and  i.id_interface_elemento = st.interface_elemento_id "
					+ " and  ts.descripcion_solicitud = 'SOLICITUD PLANIFICACION'"
					+ " and  i.estado = 'reserved'"
					+ " and  dsh.estado = 'Asignada'"
					+ " and  ds.estado = 'Asignada'"
					+ " and  s.estado = 'Asignada'"
					+ " and  dsh.fe_creacion <= (sysdate - 7)"
					+ " order by s.id_servicio";
					
			stmt = conComercial.prepareStatement(sql);
			stmt.setString(1, codEmpresa);
			rset = stmt.executeQuery();
			// Holds the request-detail ids already handed to liberaRecursos in this run.
			HashSet<String> liberados = new HashSet<String>();

			while( rset.next())
			{
				// Counts request details, each processed once.
				if( !liberados.add(rset.getString("id_detalle_solicitud")) )
				{
					continue;
				}
				numServicios++;
				System.out.println("-----------------------------------------------------------------\n");
				notificacionCorreo.add("-----------------------------------------------------------------");
				System.out.println("Liberando Recursos.... \n");
				notificacionCorreo.add("Liberando Recursos....");
				// Every column is carried as a string; liberaRecursos concatenates the service,
				// detail and interface ids into SQL text and parses the service and detail ids as
				// int.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("login", rset.getString("login"));
				params.put("id_servicio", rset.getString("id_servicio"));
				params.put("id_detalle_solicitud", rset.getString("id_detalle_solicitud"));
				params.put("servicio", rset.getString("servicio"));
				params.put("estado_servicio", rset.getString("estado_servicio"));
				params.put("fe_reservo", rset.getString("fe_reservo"));
				params.put("nombre_elemento", rset.getString("nombre_elemento"));
				params.put("id_interface_elemento", rset.getString("id_interface_elemento"));
				params.put("nombre_interface_elemento", rset.getString("nombre_interface_elemento"));
				// SQLExceptions raised inside liberaRecursos's try are caught there, so a failed
				// service is rolled back and its error message added to the report while the loop
				// goes on to the next row.
				liberaRecursos(conComercial, conInfraestructura, params, notificacionCorreo);
			}

			// The mail goes out when at least one detail was processed, even if every one of them
			// ended in a rollback, since failures are recorded as report lines.
			if(numServicios > 0)
			{
				System.out.println("Preparando Envio de Mail.... \n");
				mail.setSubject("Reporte de Liberacion de Recursos");
				mail.setContenido(notificacionCorreo, nombreEmpresa);
				mail.addCc("avisos@correo.example");
                
                // Recipients depend on the company prefix. Prefixes other than TTCO and MD get only
                // the Cc address.
                if(prefijoEmpresa.compareTo("TTCO") == 0)
                {
                    mail.addTo("usuario.uno@correo.example");
                    mail.addTo("usuario.dos@correo.example");
                }
                else if(prefijoEmpresa.compareTo("MD") == 0)
                {
                    mail.addTo("avisos@correo.example");
                }

				mail.send();
				System.out.println("Mail Enviado....\n");

			} else {
				System.out.println("Sin servicios para liberar recursos.... \n");
			}

			// The printed number counts processed request details, not services that were freed
			// successfully.
			System.out.println("Numero de Servicios a liberar:" + numServicios + "\n");
			System.out.println("Fin Script \n");

		}
		catch ( Exception e ) {
			// System.exit stops the JVM, so the finally block below does not run on this path. Any
			// failure in the loop ends the run with exit status 1 and sends no mail.
			System.out.println( e.getMessage() );
			System.exit(1);
		}
		finally {

			// Only the last statement assigned to stmt is closed here, because the company lookup
			// statement was already closed after its query.
			if ( stmt != null ) {
				stmt.close();
			}

			conComercial.close();
			conInfraestructura.close();
		}

		// Exits with status 0 once the connections have been closed.
		System.exit(0);

	}//fin main

	/**
	 * Frees one request detail's resources. params must hold the keys that main fills in, and
	 * every step appends its outcome to notificacionCorreo.
	 */
	static public void liberaRecursos(Connection conComercial, 
			                          Connection conInfraestructura, 
			                          HashMap    params, 
			                          ArrayList<String> notificacionCorreo) 
		throws SQLException 
	{

		System.out.println("Login: "     + params.get("login") + " \n");
		notificacionCorreo.add("Login: "     + params.get("login"));
		System.out.println("Servicio: "  + params.get("servicio") + " \n");
		notificacionCorreo.add("Servicio: "  + params.get("servicio"));
		System.out.println("Elemento: "  + params.get("nombre_elemento") + " \n");
		notificacionCorreo.add("Elemento: "  + params.get("nombre_elemento"));
		System.out.println("Interface Elemento: "  + params.get("nombre_interface_elemento") + " \n");
		notificacionCorreo.add("Interface Elemento: "  + params.get("nombre_interface_elemento"));

		// One instant is shared by both history rows, so they carry the same creation time, and
		// each is bound through a UTC calendar.
		Date fecha = new Date();

		String seq_info_servicio_historial = "select seq_info_servicio_historial.nextval from dual";
		String seq_info_detalle_sol_hist = "select seq_info_detalle_sol_hist.nextval from dual";
		// Each id stays 0 if its sequence query returns no row.
		int id_info_servicio_historial = 0;
		int id_info_detalle_sol_hist = 0;

		// Finds the service's active characteristics of type 'TECNICA' in the commercial database;
		// each id found becomes an update that sets it to 'Eliminado'.
		String selectServicioProdCaract =
			"SELECT " +
			"spc.id_servicio_prod_caract " +
			"FROM " +
			"   admi_caracteristica cr, " +
			"   admi_producto_caracteristica pc, " +
			"   info_servicio_prod_caract spc " +
			"WHERE " +
			"cr.tipo = 'TECNICA' " +
			"  AND pc.caracteristica_id = cr.id_caracteristica " +
			"  AND spc.producto_caracterisitica_id = pc.id_producto_caracterisitica " +
			"  AND spc.servicio_id = " + params.get("id_servicio") + " " +
			"  AND spc.estado = 'Activo'";

		// Runs on the infrastructure connection; every active IP of the service is later set to
		// 'Eliminado' there.
		String selectInfoIp =
			"select id_ip from info_ip where servicio_id = "    + params.get("id_servicio") +
			" and estado = 'Activo' ";

		String insertInfoServicioHistorial = "insert into info_servicio_historial"+
			"(id_servicio_historial,servicio_id,usr_creacion," +
			"fe_creacion,ip_creacion,estado,observacion)"+
			" values(?,?,?,?,?,?,?)";
		
		String insertInfoDetalleSolHist = "insert into info_detalle_sol_hist" +
			"(id_solicitud_historial,detalle_solicitud_id," +
			"usr_creacion,fe_creacion,ip_creacion,estado,observacion) "+
			" values(?,?,?,?,?,?,?)";

		String updateDetalleSolicitud = "update info_detalle_solicitud set estado = 'AsignadoTarea' " +
			"where id_detalle_solicitud = " + params.get("id_detalle_solicitud");

		// Unlinks the port from the technical service in the commercial database, while
		// updateInterfaceElemento sets that same port to 'not connect' in the infrastructure
		// database.
		String updateServicioTecnico = "update info_servicio_tecnico set interface_elemento_id = null where servicio_id = "+ params.get("id_servicio");

		String updateServicio = "update info_servicio set estado = 'AsignadoTarea' where id_servicio = "+ params.get("id_servicio");

		String updateInterfaceElemento = "update info_interface_elemento set estado = 'not connect' " +
			"where id_interface_elemento = " + params.get("id_interface_elemento");

		PreparedStatement pstmtInfoServicioHistorial = null;
		PreparedStatement pstmtInfoDetalleSolicitudHistorial = null;
		Statement  stmtComercial = null;
		Statement  stmtInfraestructura = null;
		ResultSet rsServicioProdCaract = null;
		ResultSet rsInfoIp = null;
		ResultSet rsSeqInfoServicioHistorial = null;
		ResultSet rsSeqInfoDetalleSolHist = null;

		try{

			// With auto-commit off, every change in both databases waits for the commits at the
			// end of the try block. The setting stays on the shared connections after this method
			// returns.
			conComercial.setAutoCommit(false);
			conInfraestructura.setAutoCommit(false);

			pstmtInfoServicioHistorial = conComercial.prepareStatement(insertInfoServicioHistorial);
			pstmtInfoDetalleSolicitudHistorial = conComercial.prepareStatement(insertInfoDetalleSolHist);

			stmtComercial = conComercial.createStatement();
			stmtInfraestructura = conInfraestructura.createStatement();

			System.out.println("Obteniendo Secuencia para la Info Servicio Historial..\n");

			// The nextval is fetched by its own query before being bound as the history row's
			// primary key; the loop keeps the last row's value.
			rsSeqInfoServicioHistorial = stmtComercial.executeQuery(seq_info_servicio_historial);

			while( rsSeqInfoServicioHistorial.next() )
			{
				id_info_servicio_historial = rsSeqInfoServicioHistorial.getInt("nextval");
			}

			pstmtInfoServicioHistorial.setInt(1, id_info_servicio_historial);
			// parseInt throws NumberFormatException on a non-numeric id, which this method does
			// not catch, so it reaches main's catch and ends the run with status 1.
			pstmtInfoServicioHistorial.setInt(2, Integer.parseInt(params.get("id_servicio").toString()));
			pstmtInfoServicioHistorial.setString(3,"telcos");
			pstmtInfoServicioHistorial.setTimestamp(4, new Timestamp(fecha.getTime()) , Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			pstmtInfoServicioHistorial.setString(5,"localhost");
			pstmtInfoServicioHistorial.setString(6,"AsignadoTarea");
			pstmtInfoServicioHistorial.setString(7,"Por culminacion de tiempo maximo de activacion se liberaron los Recursos");

			System.out.println("Obteniendo Secuencia para la Info Detalle Solicitud..\n");

			// Running a new query on stmtComercial closes its previous result set under JDBC,
			// which is why the first sequence value is read into an int before this call.
			rsSeqInfoDetalleSolHist = stmtComercial.executeQuery(seq_info_detalle_sol_hist);

			while( rsSeqInfoDetalleSolHist.next() )
			{
				id_info_detalle_sol_hist = rsSeqInfoDetalleSolHist.getInt("nextval");
			}

			pstmtInfoDetalleSolicitudHistorial.setInt(1, id_info_detalle_sol_hist);
			pstmtInfoDetalleSolicitudHistorial.setInt(2, Integer.parseInt(params.get("id_detalle_solicitud").toString()));
			pstmtInfoDetalleSolicitudHistorial.setString(3,"telcos");
			pstmtInfoDetalleSolicitudHistorial.setTimestamp(4, new Timestamp(fecha.getTime()) , Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			pstmtInfoDetalleSolicitudHistorial.setString(5,"localhost");
			pstmtInfoDetalleSolicitudHistorial.setString(6,"AsignadoTarea");
			pstmtInfoDetalleSolicitudHistorial.setString(7,"Por culminacion de tiempo maximo de activacion se liberaron los Recursos");

			//Caracteristicas.
			System.out.println("Obteniendo Caracteristicas..\n");
			rsServicioProdCaract = stmtComercial.executeQuery(selectServicioProdCaract);

			// Each characteristic row only queues an update text on the statement; nothing is sent
			// to the database until executeBatch.
			while( rsServicioProdCaract.next() ) {
				stmtComercial.addBatch("update info_servicio_prod_caract " +
					"set estado='Eliminado' " +
					"where id_servicio_prod_caract = " +
					rsServicioProdCaract.getString("id_servicio_prod_caract"));
			}

			// The detail, technical-service and service updates are queued after the
			// characteristic updates and run in the same batch.
			stmtComercial.addBatch(updateDetalleSolicitud);

			stmtComercial.addBatch(updateServicioTecnico);

			stmtComercial.addBatch(updateServicio);

			//Ips.
			System.out.println("Obteniendo Ips..\n");
			// Runs on the infrastructure statement, so the IP updates are queued in a separate
			// batch from the commercial one.
			rsInfoIp = stmtInfraestructura.executeQuery(selectInfoIp);

			while( rsInfoIp.next() ) {

				stmtInfraestructura.addBatch("update info_ip " +
					"set estado='Eliminado' where id_ip = " +
					rsInfoIp.getString("id_ip"));

			}

			stmtInfraestructura.addBatch(updateInterfaceElemento);

			System.out.println("Actualizando estados en Comercial..\n");
			// Every batch and insert runs before either commit, so a failure at any of these steps
			// sends control to a catch that rolls back both connections.
			stmtComercial.executeBatch();
			// The two history inserts run through executeQuery, and the result sets it returns are
			// not read.
			pstmtInfoDetalleSolicitudHistorial.executeQuery();
			pstmtInfoServicioHistorial.executeQuery();

			System.out.println("Actualizando estados en Infraestructura..\n");
			// The interface update is the last statement queued in this batch, after the IP
			// updates.
			stmtInfraestructura.executeBatch();

			System.out.println("Liberado.\n");
			notificacionCorreo.add("Liberado.");

			// Commercial is committed before infrastructure, and each commit is a separate call on
			// its own connection.
			conComercial.commit();
			conInfraestructura.commit();
		}
		catch(BatchUpdateException b)
		{
			System.out.println(b.getMessage());
			notificacionCorreo.add(b.getMessage());
			conComercial.rollback();
			conInfraestructura.rollback();
		}
		catch (SQLException ex) {
			System.out.println(ex.getMessage());
			notificacionCorreo.add(ex.getMessage());
			conComercial.rollback();
			conInfraestructura.rollback();
		}
		finally
		{
			// An SQLException thrown while closing is not caught here, so it reaches main's catch,
			// which ends the run with status 1.
			if( pstmtInfoServicioHistorial != null )
			{
				pstmtInfoServicioHistorial.close();
			}
			if( pstmtInfoDetalleSolicitudHistorial != null )
			{
				pstmtInfoDetalleSolicitudHistorial.close();
			}
			if( stmtComercial != null )
			{
				stmtComercial.close();
			}
			if( stmtInfraestructura != null )
			{
				stmtInfraestructura.close();
			}
			if( rsServicioProdCaract != null )
			{
				rsServicioProdCaract.close();
			}
			if( rsInfoIp != null )
			{
				rsInfoIp.close();
			}
			if( rsSeqInfoServicioHistorial != null )
			{
				rsSeqInfoServicioHistorial.close();
			}
			if( rsSeqInfoDetalleSolHist != null )
			{
				rsSeqInfoDetalleSolHist.close();
			}
		}
	}
}//fin Class
