package com.fennotia.photocut.gui.objects;

import com.fennotia.photocut.gui.edit.EditView;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo record for a cut. The single form keeps one object id and mask pair. The multi form keeps
 * lists, and the unused fields stay null or -1. Both keep the cutter's id as id2, since the cut
 * removes the cutter.
 */
public class PCCutRecord extends PCRecord
{
	private PCMask mNewMask;
	private List<PCMask> mMasks;
	private List<PCMask> mNewMasks;
	private int mNewId = -1;
	private boolean mMulti = false;
	private List<Integer> mObjs;
	private List<Integer> mNewObjs;

	public PCCutRecord(EditView.EditMode mode, PCObject obj, PCMask mask,
		PCObject newObj, PCMask newMask, PCObject cutter)
	{
		super(mode);
		mId = obj.id();
		mId2 = cutter.id();
		// The single form copies its masks. The multi form below stores the given lists without
		// copying.
		mMask = new PCMask(mask);
		mNewId = newObj.id();
		mNewMask = new PCMask(newMask);
	}

	public PCCutRecord(EditView.EditMode mode,
		List<PCObject> objs, List<PCMask> masks,
		List<PCObject> newObjs, List<PCMask> newMasks, PCObject cutter)
	{
		super(mode);
		mEditMode = mode;
		mId2 = cutter.id();
		mMulti = true;
		mObjs = new ArrayList<>();
		mNewObjs = new ArrayList<>();
		mMasks = masks;
		mNewMasks = newMasks;
		// Ids are stored instead of objects, so the record does not hold object references.
		for (PCObject obj : objs)
			mObjs.add(obj.id());
		for (PCObject obj : newObjs)
			mNewObjs.add(obj.id());
	}

	@Override
	public PCCutRecord isCut()
	{
		return this;
	}

	public boolean isMulti()
	{
		return mMulti;
	}

	public PCMask newMask()
	{
		return mNewMask;
	}

	public int newId()
	{
		return mNewId;
	}

	public List<Integer> objs()
	{
		return mObjs;
	}

	public List<Integer> newObjs()
	{
		return mNewObjs;
	}

	public List<PCMask> masks()
	{
		return mMasks;
	}

	public List<PCMask> newMasks()
	{
		return mNewMasks;
	}
}
