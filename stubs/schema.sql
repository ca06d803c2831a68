-- Stand-in for the Comercial and Infraestructura Oracle bases (one H2 database in Oracle mode):
-- the tables and sequences that Cyberex uses, with the columns it reads or writes.
create table if not exists info_empresa_grupo (cod_empresa varchar2(10) primary key, nombre_empresa varchar2(100), prefijo varchar2(10));
create table if not exists info_empresa_rol (id_empresa_rol integer primary key, empresa_cod varchar2(10));
create table if not exists info_persona_empresa_rol (id_persona_rol integer primary key, empresa_rol_id integer);
create table if not exists info_punto (id_punto integer primary key, login varchar2(60), persona_empresa_rol_id integer);
create table if not exists info_plan_cab (id_plan integer primary key, descripcion_plan varchar2(100));
create table if not exists info_servicio (id_servicio integer primary key, punto_id integer, plan_id integer, estado varchar2(30));
create table if not exists info_elemento (id_elemento integer primary key, nombre_elemento varchar2(100));
create table if not exists info_interface_elemento (id_interface_elemento integer primary key, nombre_interface_elemento varchar2(100), estado varchar2(30));
create table if not exists info_servicio_tecnico (servicio_id integer primary key, elemento_id integer, interface_elemento_id integer);
create table if not exists admi_tipo_solicitud (id_tipo_solicitud integer primary key, descripcion_solicitud varchar2(100));
create table if not exists info_detalle_solicitud (id_detalle_solicitud integer primary key, servicio_id integer, tipo_solicitud_id integer, estado varchar2(30));
create table if not exists info_detalle_sol_hist (id_solicitud_historial integer primary key, detalle_solicitud_id integer, usr_creacion varchar2(30), fe_creacion date, ip_creacion varchar2(30), estado varchar2(30), observacion varchar2(300));
create table if not exists info_servicio_historial (id_servicio_historial integer primary key, servicio_id integer, usr_creacion varchar2(30), fe_creacion date, ip_creacion varchar2(30), estado varchar2(30), observacion varchar2(300));
create table if not exists admi_caracteristica (id_caracteristica integer primary key, tipo varchar2(30));
create table if not exists admi_producto_caracteristica (id_producto_caracterisitica integer primary key, caracteristica_id integer);
create table if not exists info_servicio_prod_caract (id_servicio_prod_caract integer primary key, producto_caracterisitica_id integer, servicio_id integer, estado varchar2(30));
create table if not exists info_ip (id_ip integer primary key, servicio_id integer, estado varchar2(30));
create sequence if not exists seq_info_servicio_historial;
create sequence if not exists seq_info_detalle_sol_hist;
