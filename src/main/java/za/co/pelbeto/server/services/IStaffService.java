package za.co.pelbeto.server.services;

import java.util.Set;
import java.util.UUID;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;

/**
 * Packing staff
 *
 * @param <J> this type
 */
public interface IStaffService<J extends IStaffService<J>>
{
	Uni<Set<PackingStaff>> getStaffEnabled(Mutiny.Session session);

	Uni<PackingStaff> getStaff(Mutiny.Session session, Integer staffNumber);

	Uni<PackingStaff> getStaff(Mutiny.Session session, UUID id);

	Uni<PackingStaff> getStaffByHex(Mutiny.Session session, String hexString);

	Uni<Set<PackingStaff>> getAllStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * @return the "Unallocated" staff member
	 */
	Uni<PackingStaff> getNoStaffMember(Mutiny.Session session);

	String generateUsername(PackingStaff staff);

	/*
	 * The farm is raw because StaffService declares it raw next to typed parameters: only a raw parameter here keeps its methods overrides
	 */

	Uni<PackingStaff> createStaffMember(Mutiny.Session session, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

	Uni<PackingStaff> updateStaffMember(Mutiny.Session session, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

	Uni<PackingStaff> updateCache(Mutiny.Session session, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * @return the enabled staff as an Excel workbook
	 */
	Uni<byte[]> exportStaff(Mutiny.Session session);
}
