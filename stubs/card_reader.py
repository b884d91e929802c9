#!/usr/bin/env python3
# Stand-in for the serial card reader device, which can't be had here: a pseudo-terminal whose
# slave is linked at the path given as the first argument, answering ReadCard's 8-byte commands.
# Lay a card by writing its number in hex, one a line, to standard input; each card is read once.
import os, select, sys, tty

link = sys.argv[1]
master, slave = os.openpty()
tty.setraw(slave)  # the slave stays open here too, so the master reads no EIO between users
if os.path.lexists(link):
	os.remove(link)
os.symlink(os.ttyname(slave), link)
print("card reader stand-in at", link, flush=True)

cards, cmd, inputs = [], b"", [sys.stdin, master]
while True:
	ready = select.select(inputs, [], [])[0]
	if sys.stdin in ready:  # a laid card is taken before a waiting command
		line = sys.stdin.readline()
		if not line:
			inputs.remove(sys.stdin)
		elif line.strip():
			cards.append(bytes.fromhex(line.strip()))
		continue
	cmd += os.read(master, 64)
	while len(cmd) >= 8:
		if cmd[1] == 0x01:  # open
			os.write(master, b"\xEA\x01\x00\x00\x01\x00\x90\x00")
		elif cmd[1] == 0x02 and cards:  # read card
			card = cards.pop(0)
			os.write(master, b"\xEA\x02\x00\x00" + bytes([len(card)]) + card + b"\x90\x00")
		elif cmd[1] == 0x02:  # no card: one status byte
			os.write(master, b"\xEA\x02\x00\x00\x01\x01\x90\x00")
		cmd = cmd[8:]
