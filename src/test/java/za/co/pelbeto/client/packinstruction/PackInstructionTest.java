/*
 * Checks material lookups in a category, the default packing materials of a new instruction, and
 * how instruction groups compare and find their instructions through a farm by stored id. The
 * class extends BootedProgram, so the program is booted before these tests run.
 */
package za.co.pelbeto.client.packinstruction;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.staff.server.BootedProgram;

import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Pack instructions, their groups and packing materials, and the material lookups they rest on
 */
class PackInstructionTest extends BootedProgram
{
	@Test
	void materialLookupsPassOverAMaterialWithNoImage()
	{
		MaterialCategory category = new MaterialCategory().setName("Punnets");
		Material<?> noImage = new Material<>().setName("A");
		// Only B has image 5, so both lookups must pass over A, which has no image, and match B by
		// number and by the file name "5.jpg".
		Material<?> withImage = new Material<>().setName("B").setImages(new MaterialImage<>().setImageNumber(5));
		category.getMaterials().addAll(Set.of(noImage, withImage));
		assertSame(withImage, category.getMaterialByImageNumber(5));
		assertSame(withImage, category.getMaterialByFileName("5.jpg"));
	}

	@Test
	void aNewInstructionHasItsThreeDefaultMaterialsAndAMaterialLessNameReadsItsOrder()
	{
		assertEquals(Set.of(0, 1, 2), new PackInstruction().getPackingMaterialsMap().keySet());
		// With an order of 1 and no material set, the name is the order followed by " - ".
		assertEquals("1 - ", new PackingMaterial().setMaterialOrder(1).getName());
	}

	@Test
	void groupsAreEqualByIdAndResolveTheirStoredInstructionIdsThroughTheFarm()
	{
		PackInstruction one = new PackInstruction().setId(UUID.randomUUID()).setName("One").setFileNumber(1);
		PackInstruction two = new PackInstruction().setId(UUID.randomUUID()).setName("Two").setFileNumber(2);
		PackInstructionGroup first = new PackInstructionGroup().setId(UUID.randomUUID()).setInstruction1(one);
		PackInstructionGroup second = new PackInstructionGroup().setId(UUID.randomUUID()).setInstruction1(one);
		// third takes first's id but another instruction, so groups compare by id alone.
		PackInstructionGroup third = new PackInstructionGroup().setId(first.getId()).setInstruction1(two);
		assertNotEquals(first, second, "other ids, the same instructions");
		assertEquals(first, third, "the same id, other instructions");

		// as read from JSON: the ids only
		PackInstructionGroup read = new PackInstructionGroup().setInstructionIds(new UUID[]{two.getId(), null, null, null, null});
		assertSame(two, read.getInstruction1(new Farm<>().addPackInstruction(two)));
	}
}
