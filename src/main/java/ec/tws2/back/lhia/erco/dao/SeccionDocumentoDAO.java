package ec.tws2.back.lhia.erco.dao;

import ec.tws2.back.lhia.erco.entity.SeccionDocumento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SeccionDocumentoDAO extends JpaRepository<SeccionDocumento, Long> {
	// Secciones cuyo embedding aun no se ha generado.
	@Query("select s from SeccionDocumento s where s.generado = 0")
	List<SeccionDocumento> listadoProductosNG();

	// Secciones del rol con ese descripcion cuyo embedding ya se genero.
	@Query("select s from SeccionDocumento s where s.descripcion = ?1 and s.generado = 1 order by s.id_seccion_documento")
	List<SeccionDocumento> findAllRoles(String descripcion);
}
