-- Example rows for the stand-in database: company TTCO (code TN) with two services whose planning
-- request has been 'Asignada' for 10 and 8 days and one reserved 2 days ago; company MD (code 18)
-- with none.
insert into info_empresa_grupo values ('TN', 'Empresa Uno', 'TTCO');
insert into info_empresa_grupo values ('18', 'Empresa Dos', 'MD');
insert into info_empresa_rol values (1, 'TN');
insert into info_persona_empresa_rol values (1, 1);
insert into info_punto values (1, 'cliente.uno', 1), (2, 'cliente.dos', 1), (3, 'cliente.tres', 1);
insert into info_plan_cab values (1, 'Plan Hogar');
insert into info_servicio values (1, 1, 1, 'Asignada'), (2, 2, 1, 'Asignada'), (3, 3, 1, 'Asignada');
insert into info_elemento values (1, 'olt-norte');
insert into info_interface_elemento values (1, '1/1/1', 'reserved'), (2, '1/1/2', 'reserved'), (3, '1/1/3', 'reserved');
insert into info_servicio_tecnico values (1, 1, 1), (2, 1, 2), (3, 1, 3);
insert into admi_tipo_solicitud values (1, 'SOLICITUD PLANIFICACION');
insert into info_detalle_solicitud values (1, 1, 1, 'Asignada'), (2, 2, 1, 'Asignada'), (3, 3, 1, 'Asignada');
insert into info_detalle_sol_hist values (seq_info_detalle_sol_hist.nextval, 1, 'telcos', sysdate - 10, 'localhost', 'Asignada', 'Planificada');
insert into info_detalle_sol_hist values (seq_info_detalle_sol_hist.nextval, 2, 'telcos', sysdate - 8, 'localhost', 'Asignada', 'Planificada');
insert into info_detalle_sol_hist values (seq_info_detalle_sol_hist.nextval, 3, 'telcos', sysdate - 2, 'localhost', 'Asignada', 'Planificada');
insert into admi_caracteristica values (1, 'TECNICA'), (2, 'COMERCIAL');
insert into admi_producto_caracteristica values (1, 1), (2, 2);
insert into info_servicio_prod_caract values (1, 1, 1, 'Activo'), (2, 2, 1, 'Activo'), (3, 1, 2, 'Activo'), (4, 1, 3, 'Activo');
insert into info_ip values (1, 1, 'Activo'), (2, 2, 'Activo'), (3, 3, 'Activo');
