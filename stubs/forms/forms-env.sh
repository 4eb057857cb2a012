# Stand-in for the EBS forms server environment script (the APPS env file a forms server sources):
# it sets APPLTMP, the folder where the forms server reads playback files and writes their logs,
# and creates it. FORMS_STANDIN_APPLTMP chooses another folder (tests use their own).
APPLTMP="${FORMS_STANDIN_APPLTMP:-/tmp/forms-standin/appltmp}"
export APPLTMP
mkdir -p "$APPLTMP"
