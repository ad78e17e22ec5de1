package galsatia.pgs.com.galsatia.model;

import java.io.Serializable;

/**
 * Marker interface for DB entity
 */

public interface Entity extends Serializable{
}
