/*
 * JPA entity for one row of the conversacion table, holding the user, the identificador and the
 * timestamp of a chat. It has setters but no getters, so its fields can only be written.
 */
package ec.tws2.back.lhia.erco.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "conversacion")
public class Conversacion {
	/**
	 * With IDENTITY the database generates this id, so it stays null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id_conversacion;
	private String usuario;
	private String identificador;
	private LocalDateTime fecha;

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public void setIdentificador(String identificador) {
		this.identificador = identificador;
	}

	public void setFecha(LocalDateTime fecha) {
		this.fecha = fecha;
	}
}
