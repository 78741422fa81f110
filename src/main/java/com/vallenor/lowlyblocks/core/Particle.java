/*
 * Holds one visual particle's position, motion, color and lifetime; each tick moves it, changes
 * its speed, turns it and fades it.
 */
package com.vallenor.lowlyblocks.core;

public class Particle
{
	float x = 0.0f;
	float y = 0.0f;
	float xDir = 0.0f;
	float yDir = 0.0f;
	float r = 1.0f;
	float g = 1.0f;
	float b = 1.0f;
	float a = 1.0f;
	float fade = 0.0f;
	float orientation = 0.0f;
	float scale = 10.0f;
	int   life = 50;
	float acceleration = 0.0f;
	float rotation = 0.0f;
	float gravitateX = 0.0f;
	float gravitateY = 0.0f;
	
	public Particle()
	{
		;
	}
	
	public Particle(Particle p)
	{
		x = p.x;
		y = p.y;
		xDir = p.xDir;
		yDir = p.yDir;
		r = p.r;
		g = p.g;
		b = p.b;
		a = p.a;
		fade = p.fade;
		orientation = p.orientation;
		scale = p.scale;
		life = p.life;
		acceleration = p.acceleration;
		rotation = p.rotation;
		gravitateX = p.gravitateX;
		gravitateY = p.gravitateY;
	}
	
	public void tick()
	{
		x += xDir;
		y += yDir;
		float len = (float) Math.sqrt(xDir * xDir + yDir * yDir);
		//a stationary particle has no direction to scale
		if (len > 0.0f)
		{
			float newLen = len + acceleration;
			float mult = newLen / len;
			xDir *= mult;
			yDir *= mult;
		}
		
		// Orientation is then wrapped into -180 to 180 degrees; for example, 190 becomes -170.
		orientation += rotation;
		while (orientation > 180.0f) orientation -= 360.0f;
		while (orientation < -180.0f) orientation += 360.0f;
		
		a -= fade;
		--life;
	}
}
