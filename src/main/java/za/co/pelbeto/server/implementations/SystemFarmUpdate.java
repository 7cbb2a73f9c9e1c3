/*
 * Runs as a sorted system update: reads seed farm and session objects from the classpath file
 * system-farm.json, then looks up the GraderSystem system and its token. The farm, then the
 * session, is read from the resource item under its seed's state id; only a NoResultException
 * there makes the seed be stored as the first copy. The results go through the farm service and
 * session cache, and only then are their ids put in the static system references shared by every
 * IUWESystem.
 */
package za.co.pelbeto.server.implementations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.IdentificationTypes;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.unchecked.Unchecked;

import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * At every start: loads the system farm and its current packing session from their state resource items, seeding them from
 * system-farm.json when they are not stored yet, and makes them the system farm and session
 */
@Log4j2
@SortedUpdate(sortOrder = 1, taskCount = 1)
public class SystemFarmUpdate implements ISystemUpdate, IUWESystem
{
	/**
	 * Field-injected; finds the farm and session state items and creates them when seeding.
	 */
	@Inject
	private IResourceItemService<?> resourceItemService;

	@Inject
	private IInvolvedPartyService<?> involvedPartyService;

	@Inject
	private IFarmService<?> farmService;

	@Inject
	private IPackingSessionService<?> packingSessionService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		// The same default mapper that writeValueAsBytes uses, so seeds are written and stored
		// items read with one configuration.
		ObjectMapper mapper = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
		Farm<?> seedFarm;
		PackingSession<?> seedSession;
		// The seed is read before any database call, so an unreadable file fails the update with
		// nothing stored; it is read on every start, even when stored state exists.
		try (InputStream in = SystemFarmUpdate.class.getResourceAsStream("/system-farm.json"))
		{
			JsonNode seed = mapper.readTree(in);
			seedFarm = mapper.treeToValue(seed.get("farm"), Farm.class);
			seedSession = mapper.treeToValue(seed.get("session"), PackingSession.class);
		}
		catch (IOException | RuntimeException e)
		{
			// Both IO and runtime failures, such as a bad JSON shape, become one failed Uni
			// instead of a thrown exception.
			return Uni.createFrom()
			          .failure(new IllegalStateException("Cannot read system-farm.json", e));
		}
		// The system is fetched before its token; replaceWith(true) reports success only once the
		// whole load chain completes, and any failure in it fails the update.
		return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                             .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
		                                                                    .chain(token -> load(session, mapper, seedFarm, seedSession, system, token)))
		                             .replaceWith(true);
	}

	/**
	 * Farm before session, both before the service calls; the static ids are set last, so a
	 * failure anywhere leaves them as they were.
	 */
	private Uni<?> load(Mutiny.Session session, ObjectMapper mapper, Farm<?> seedFarm, PackingSession<?> seedSession, ISystems<?, ?> system, UUID token)
	{
		return loadFarm(session, mapper, seedFarm, seedSession, system, token)
				.chain(farm -> loadSession(session, mapper, seedSession, system, token)
						.chain(packingSession -> farmService.updateFarm(session, farm.getId(), farm, system, token)
						                                    .chain(() -> packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, token))
						                                    .invoke(() -> {
							                                    SYSTEM_FARM_ID.set(farm.getId());
							                                    SYSTEM_PACKING_SESSION_ID.set(packingSession.getId());
							                                    logProgress("System Farm", "System farm " + farm.getName() + " and packing session " + packingSession.getId() + " loaded");
						                                    })));
	}

	/**
	 * A stored farm wins over the seed; any failure other than NoResultException, such as
	 * unreadable stored JSON, is not recovered and fails the update.
	 */
	private Uni<Farm<?>> loadFarm(Mutiny.Session session, ObjectMapper mapper, Farm<?> seed, PackingSession<?> seedSession, ISystems<?, ?> system, UUID token)
	{
		Uni<Farm<?>> stored = resourceItemService.findByUUID(session, seed.getStateId())
		                                         .chain(item -> item.getData(session))
		                                         .map(Unchecked.<byte[], Farm<?>>function(data -> mapper.readValue(data, Farm.class)));
		return stored.invoke(farm -> log.info("System farm {} read from its state {}", farm.getName(), farm.getStateId()))
		             .onFailure(NoResultException.class)
		             .recoverWithUni(() -> seedFarm(session, seed, seedSession, system, token));
	}

	/**
	 * Registers the farm as an involved party identified by its name as user name, stores the seed
	 * as its FarmState item, then stores the shed's session metadata; each create waits for the
	 * one before, and the seed itself is the result.
	 */
	private Uni<Farm<?>> seedFarm(Mutiny.Session session, Farm<?> seed, PackingSession<?> seedSession, ISystems<?, ?> system, UUID token)
	{
		log.info("Seeding the system farm {} into its state {}", seed.getName(), seed.getStateId());
		// The shed is the one the seed session names, so both seeds in the file must agree on it,
		// since its metadata item id and name are read below.
		PackingShed<?> shed = seed.getPackingShed(seedSession.getPackshedId());
		// A one-element metadata list marking the seed session, with its planning date, as the
		// system session.
		PackingSessionMetaDataDTO current = new PackingSessionMetaDataDTO();
		current.setPackingSessionId(seedSession.getId());
		current.setPlanningDate(seedSession.getPlanningDate());
		current.setSystem(true);
		Pair<String, String> identification = new Pair<String, String>().setKey(IdentificationTypes.IdentificationTypeUserName.toString())
		                                                                 .setValue(seed.getName());
		return involvedPartyService.create(session, system, seed.getId(), identification, true, token)
		                           .chain(() -> resourceItemService.create(session, "FarmState", seed.getStateId(), seed.getName(), writeValueAsBytes(seed), system, token))
		                           .chain(() -> resourceItemService.create(session, "PackingShedSessionMetaData", shed.getSessionMetaDataResourceItemID(), shed.getName(),
		                                                                   writeValueAsBytes(List.of(current)), system, token))
		                           .replaceWith(seed);
	}

	/**
	 * Same pattern as loadFarm, keyed by the seed session's state id; a stored session wins over
	 * the seed.
	 */
	private Uni<PackingSession<?>> loadSession(Mutiny.Session session, ObjectMapper mapper, PackingSession<?> seed, ISystems<?, ?> system, UUID token)
	{
		Uni<PackingSession<?>> stored = resourceItemService.findByUUID(session, seed.getStateId())
		                                                   .chain(item -> item.getData(session))
		                                                   .map(Unchecked.<byte[], PackingSession<?>>function(data -> mapper.readValue(data, PackingSession.class)));
		return stored.invoke(packingSession -> log.info("System packing session {} read from its state {}", packingSession.getId(), packingSession.getStateId()))
		             .onFailure(NoResultException.class)
		             .recoverWithUni(() -> seedSession(session, seed, system, token));
	}

	private Uni<PackingSession<?>> seedSession(Mutiny.Session session, PackingSession<?> seed, ISystems<?, ?> system, UUID token)
	{
		// Stores the seed as the PackingSessionState item under its state id and returns it
		// unchanged.
		log.info("Seeding the system packing session {} into its state {}", seed.getId(), seed.getStateId());
		return resourceItemService.create(session, "PackingSessionState", seed.getStateId(), seed.getName(), writeValueAsBytes(seed), system, token)
		                          .replaceWith(seed);
	}
}
