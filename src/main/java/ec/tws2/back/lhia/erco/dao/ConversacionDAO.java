/*
 * Spring Data repository for Conversacion rows. Both finders are derived from their names and
 * match the identificador property.
 */
package ec.tws2.back.lhia.erco.dao;

import ec.tws2.back.lhia.erco.entity.Conversacion;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConversacionDAO extends JpaRepository<Conversacion, Long> {
	boolean existsByIdentificador(String identificador);

	Optional<Conversacion> findByIdentificador(String identificador);
}
