/*
 * Spring Data repository with only the inherited CRUD methods for ConversacionDetalle rows.
 */
package ec.tws2.back.lhia.erco.dao;

import ec.tws2.back.lhia.erco.entity.ConversacionDetalle;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConversacionDetalleDAO extends JpaRepository<ConversacionDetalle, Long> {
}
