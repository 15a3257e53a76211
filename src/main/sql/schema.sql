CREATE TABLE IFW_CHANGESET (
   code VARCHAR(30),
   state VARCHAR(30)
);

CREATE TABLE IFW_CSSTATE (
   Currentstate VARCHAR(30),
   nextstate VARCHAR(30),
   action VARCHAR(30)
);
