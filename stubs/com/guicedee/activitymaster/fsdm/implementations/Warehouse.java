// Stand-in storage for ActivityMaster FSDM (not served): the warehouse tables on PostgreSQL, written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SQL through the session each call is handed. The tables and columns that the staff server's own native SQL reads
 * (party.*, classification.classification, arrangement.*) hold ids as text; the rest are plain tables of this stand-in.
 */
public final class Warehouse
{
	private static final ObjectMapper JSON = new ObjectMapper();

	private static final List<String> SCHEMA = List.of(
			"select cast(pg_advisory_xact_lock(727001) as text)",
			"set local client_min_messages to warning",
			"create schema if not exists enterprise",
			"create schema if not exists classification",
			"create schema if not exists party",
			"create schema if not exists resource",
			"create schema if not exists arrangement",
			"create table if not exists enterprise.enterprise (enterpriseid text primary key, name text)",
			"create table if not exists enterprise.systems (systemid text primary key, name text not null unique, token text not null)",
			"create table if not exists classification.classification (classificationid text primary key, classificationname text not null unique, "
					+ "classificationdesc text, parentclassificationid text)",
			"create table if not exists classification.classificationvalue (ownerid text, classification text, value text, primary key (ownerid, classification))",
			"create table if not exists party.involvedparty (involvedpartyid text primary key)",
			"create table if not exists party.involvedpartyidentificationtype (involvedpartyidentificationtypeid text primary key, "
					+ "involvedpartyidentificationtypename text not null unique, involvedpartyidentificationdesc text)",
			"create table if not exists party.involvedpartyxinvolvedpartyidentificationtype (involvedpartyid text, involvedpartyidentificationtypeid text, "
					+ "value text, primary key (involvedpartyid, involvedpartyidentificationtypeid))",
			"create table if not exists party.involvedpartynametype (involvedpartyid text, nametype text, value text, primary key (involvedpartyid, nametype))",
			"create table if not exists party.involvedpartyxinvolvedparty (parentinvolvedpartyid text, childinvolvedpartyid text, classificationid text, "
					+ "value text, primary key (parentinvolvedpartyid, childinvolvedpartyid, classificationid))",
			"create table if not exists resource.resourceitemtype (name text primary key, description text)",
			"create table if not exists resource.resourceitem (resourceitemid text primary key, resourceitemtype text, value text, data bytea)",
			"create table if not exists resource.resourceitemlink (ownerid text, classification text, resourceitemid text, value text, "
					+ "primary key (ownerid, classification))",
			"create table if not exists arrangement.arrangement (arrangementid text primary key)",
			"create table if not exists arrangement.arrangementtype (arrangementtypeid text primary key, arrangementtypedescription text not null unique)",
			"create table if not exists arrangement.arrangementxarrangementtype (arrangementid text, arrangementtypeid text, classification text, value text, "
					+ "primary key (arrangementid, arrangementtypeid))",
			"create table if not exists arrangement.arrangementxarrangement (parentarrangementid text, childarrangementid text, "
					+ "primary key (parentarrangementid, childarrangementid))");

	private Warehouse()
	{
	}

	/**
	 * Creates the schemas and tables that are missing
	 */
	public static Uni<Void> createSchema(Mutiny.Session session)
	{
		Uni<?> chain = Uni.createFrom()
		                  .voidItem();
		for (String statement : SCHEMA)
		{
			chain = chain.chain(() -> statement.startsWith("select") ? strings(session, statement) : session.createNativeQuery(statement)
			                                                                                                   .executeUpdate());
		}
		return chain.replaceWithVoid();
	}

	/**
	 * A stable id made from a kind and a name
	 */
	static String id(String kind, String name)
	{
		return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes(StandardCharsets.UTF_8))
		           .toString();
	}

	public static Uni<ISystems<?, ?>> system(Mutiny.Session session, String name)
	{
		return ensureSystem(session, name).map(id -> new WarehouseHandle(UUID.fromString(id)));
	}

	public static Uni<UUID> systemToken(Mutiny.Session session, String name)
	{
		return ensureSystem(session, name)
				.chain(id -> strings(session, "select token from enterprise.systems where systemid = :id", "id", id))
				.map(tokens -> UUID.fromString(tokens.get(0)));
	}

	private static Uni<String> ensureSystem(Mutiny.Session session, String name)
	{
		String id = id("system", name);
		return exec(session, "insert into enterprise.systems (systemid, name, token) values (:id, :name, :token) on conflict do nothing",
				"id", id, "name", String.valueOf(name), "token", UUID.randomUUID()
				                                                      .toString()).replaceWith(id);
	}

	/**
	 * Creates the classification when missing (leniently, for the names used before they are declared) and gives its id
	 */
	static Uni<String> classification(Mutiny.Session session, String name, String parent)
	{
		String id = id("classification", name);
		String parentId = parent == null ? null : id("classification", parent);
		return exec(session, "insert into classification.classification (classificationid, classificationname, classificationdesc, parentclassificationid) "
				+ "values (:id, :name, :desc, :parent) on conflict do nothing", "id", id, "name", String.valueOf(name), "desc", String.valueOf(name), "parent", parentId)
				.chain(() -> parentId == null ? Uni.createFrom()
				                                   .item(0) : exec(session, "update classification.classification set parentclassificationid = :parent "
						+ "where classificationid = :id and parentclassificationid is distinct from :parent", "id", id, "parent", parentId))
				.replaceWith(id);
	}

	/**
	 * Runs an insert, update or delete, as a select (Hibernate Reactive warns at the end of every session that ran a native executeUpdate)
	 *
	 * @return the number of rows written
	 */
	static Uni<Integer> exec(Mutiny.Session session, String sql, Object... parameters)
	{
		return strings(session, "with written as (" + sql + " returning 1) select cast(count(*) as text) from written", parameters)
				.map(count -> Integer.valueOf(count.get(0)));
	}

	static Uni<List<String>> strings(Mutiny.Session session, String sql, Object... parameters)
	{
		return bind(session.createNativeQuery(sql, String.class), parameters).getResultList();
	}

	/**
	 * Rows selected as one JSON array of text per row
	 */
	static Uni<List<String[]>> rows(Mutiny.Session session, String sql, Object... parameters)
	{
		return strings(session, sql, parameters).map(list -> {
			List<String[]> rows = new ArrayList<>();
			for (String json : list)
			{
				try
				{
					rows.add(JSON.readValue(json, String[].class));
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}
			return rows;
		});
	}

	static Uni<byte[]> data(Mutiny.Session session, String sql, Object... parameters)
	{
		return bind(session.createNativeQuery(sql, byte[].class), parameters).getResultList()
		                                                                     .map(list -> list.isEmpty() ? null : list.get(0));
	}

	/**
	 * The first value, failing with NoResultException when there is none
	 */
	static Uni<String> single(Mutiny.Session session, String what, String sql, Object... parameters)
	{
		return strings(session, sql, parameters).map(list -> {
			if (list.isEmpty())
			{
				throw new NoResultException("No " + what + " " + parameters[1]);
			}
			return list.get(0);
		});
	}

	private static <Q extends Mutiny.AbstractQuery> Q bind(Q query, Object... parameters)
	{
		for (int i = 0; i < parameters.length; i += 2)
		{
			query.setParameter((String) parameters[i], parameters[i + 1]);
		}
		return query;
	}
}
