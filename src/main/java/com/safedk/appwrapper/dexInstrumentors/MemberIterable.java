package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import belnodor.dex.AccessFlags;
import belnodor.immutable.MethodNode;
import belnodor.model.MethodSource;
import belnodor.registry.SpecialsRegistry;
import belnodor.util.SignatureUtils;

/**
 * Builds, on each iteration, the methods of a bridge class from the
 * special methods registered for one member of the source class.
 */
final class MemberIterable implements Iterable {
	private ClassTransformer owner;
	private String memberName;
	private Set members;
	private String currentMember;
	private String currentOwner;

	/**
	 * Create a MemberIterable to iterate over methods.
	 * 
	 * @param memberName
	 *            the bridge class that owns the generated methods.
	 * @param member
	 *            the special methods to copy into the bridge class.
	 */
	MemberIterable(final ClassTransformer owner, final String memberName, final Set member) {
		this.owner = owner;
		this.memberName = memberName;
		members = member;
		currentMember = owner.currentMember;
		currentOwner = owner.currentOwner;
	}
	
	@Override
	public final Iterator iterator() {
		final List list = new LinkedList();
		for (final MethodSource method : (Set<MethodSource>) members) {
			// Stored on the owning transformer as well; rewriteMethodBody receives it as the
			// method name in the log line.
			owner.currentMethodName = SignatureUtils.memberSignature(memberName, method.getName(), SignatureUtils.toClassName(method.getReturnType()), method.getDescriptor());
			final boolean matches = AccessFlags.STATIC.matches(method.getFlags());
			// True when the register count equals slotCount plus one for "this" on instance
			// methods, i.e. the body has no local registers; e.g. slotCount 2 on an instance
			// method with 3 registers.
			final boolean shiftRegisters = SignatureUtils.slotCount(method) + (matches ? 0 : 1) == method.getBody().getRegisterCount();
			list.add(new MethodNode(memberName, method.getName(), method.getParameters(), method.getDescriptor(), method.getFlags(), SpecialsRegistry.getMethodAnnotations(method), method.getExceptions(), ClassTransformer.rewriteMethodBody(method.getBody(), method, shiftRegisters, currentMember, currentOwner, owner.currentMethodName)));
		}
		return new MemberIterator(this, list);
	}
}
