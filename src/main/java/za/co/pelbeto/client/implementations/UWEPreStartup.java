/*
 * Runs as a Guice pre-startup hook. It sets the static ActivityMasterConfiguration enterprise name
 * to a fixed value, then reports success with one already-completed future.
 */
package za.co.pelbeto.client.implementations;

import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.guicedinjection.interfaces.IGuicePreStartup;

import io.vertx.core.Future;

import java.util.List;

public class UWEPreStartup
        implements IGuicePreStartup<UWEPreStartup> {

    @Override
    public List<Future<Boolean>> onStartup() {
        ActivityMasterConfiguration.applicationEnterpriseName = "PelbeTo";
        return List.of(Future.succeededFuture(true));
    }
}
