/*
 * Holds a serializable record of an identifier, a port number, two status strings and a flow
 * string, with every setter returning the object so calls can be chained.
 */
package za.co.pelbeto.client.packshed;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Chain mode makes the Lombok-generated setFlow return this, matching the hand-written setters
 * below.
 */
@Accessors(chain = true)
public class UWEGraderScannerDefinition implements Serializable {

    private static final long serialVersionUID = 1L;
    private UUID id;
    private Integer comPort;
    private String comPortStatus;
    private String status;
    @Getter
    @Setter
    private String flow;


    /**
     * Generates a random UUID on the first read when none is set, so repeated calls return the
     * same id; after setId(null), the next read generates a new one.
     */
    public UUID getId() {
        if (this.id == null)
            this.id = UUID.randomUUID();

        return this.id;
    }

    public UWEGraderScannerDefinition setId(UUID id) {
        this.id = id;
        return this;
    }

    public Integer getComPort() {
        return comPort;
    }

    public UWEGraderScannerDefinition setComPort(Integer comPort) {
        this.comPort = comPort;
        return this;
    }

    public String getComPortStatus() {
        return comPortStatus;
    }

    public UWEGraderScannerDefinition setComPortStatus(String comPortStatus) {
        this.comPortStatus = comPortStatus;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public UWEGraderScannerDefinition setStatus(String status) {
        this.status = status;
        return this;
    }


}
